// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerHeartTypeEvent;

// The HUD: hotbar, hearts and food above it, between RenderGuiEvent.Pre and Post
public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics, float partialTick) {
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
        LocalPlayer player = minecraft.player;
        int left = graphics.guiWidth() / 2 - 91;
        int bottom = graphics.guiHeight();
        renderHotbar(graphics, player, left, bottom - 22);
        renderHearts(graphics, player, left, bottom - 39);
        renderFood(graphics, player, left + 182, bottom - 39);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    private void renderHotbar(GuiGraphics graphics, LocalPlayer player, int x, int y) {
        graphics.fill(x, y, x + 182, y + 22, 0xA0000000);
        int selected = player.getInventory().selected;
        for (int slot = 0; slot < 9; slot++) {
            // Only empty slot frames are drawn, while the game also draws the item stacks in the
            // hotbar.
            int sx = x + 1 + slot * 20;
            graphics.fill(sx, y + 1, sx + 20, y + 21, slot == selected ? 0xFFFFFFFF : 0xFF8B8B8B);
            graphics.fill(sx + 2, y + 3, sx + 18, y + 19, 0xFF373737);
        }
    }

    // One 9-pixel heart per 2 health; the type (and so the colour) is chosen by PlayerHeartTypeEvent
    private void renderHearts(GuiGraphics graphics, LocalPlayer player, int x, int y) {
        HeartType original = player.hasEffect(MobEffects.WITHER) ? HeartType.WITHERED : HeartType.NORMAL;
        HeartType type = NeoForge.EVENT_BUS.post(new PlayerHeartTypeEvent(player, original)).getType();
        int health = (int) Math.ceil(player.getHealth());
        int hearts = (int) Math.ceil(player.getMaxHealth() / 2.0F);
        for (int i = 0; i < hearts; i++) {
            int hx = x + (i % 10) * 8;
            int hy = y - (i / 10) * 10;
            // Flat coloured rectangles stand in for the game's heart sprites, and this stub draws
            // no absorption hearts and no shaking at low health, both of which the game shows.
            graphics.fill(hx, hy, hx + 9, hy + 9, 0xFF000000);
            if (i * 2 < health) {
                int right = i * 2 + 1 < health ? hx + 8 : hx + 4;
                graphics.fill(hx + 1, hy + 1, right, hy + 8, color(type));
            }
        }
    }

    private void renderFood(GuiGraphics graphics, LocalPlayer player, int right, int y) {
        int food = player.getFoodData().getFoodLevel();
        for (int i = 0; i < 10; i++) {
            int fx = right - 9 - i * 8;
            graphics.fill(fx, y, fx + 9, y + 9, 0xFF000000);
            if (i * 2 < food) {
                int from = i * 2 + 1 < food ? fx + 1 : fx + 5;
                graphics.fill(from, y + 1, fx + 8, y + 8, 0xFFB5651D);
            }
        }
    }

    private static int color(HeartType type) {
        return switch (type) {
            case NORMAL -> 0xFFFF1313;
            case POISONED -> 0xFF94A40C;
            case WITHERED -> 0xFF2B2B2B;
            case ABSORBING -> 0xFFFFD700;
            case FROZEN -> 0xFF9FD7FF;
            case CONTAINER -> 0xFF000000;
        };
    }

    public enum HeartType {
        CONTAINER, NORMAL, POISONED, WITHERED, ABSORBING, FROZEN
    }
}
