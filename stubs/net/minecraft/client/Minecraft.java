// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.Music;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The client of the single-player game: one instance, made by the start before the loader runs
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    private final Window window = new Window(1920, 1080, 2);
    private final User user;
    private final MusicManager musicManager = new MusicManager();
    private final SoundManager soundManager = new SoundManager(musicManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;

    // What the last frame computed (host: read by the start and the tests)
    private float fovModifier = 1.0F;
    private float cameraRoll;
    private final float[] fogColor = new float[3];

    private Minecraft(String userName) {
        this.user = new User(userName);
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // Host: makes the client (before the loader fires the client events)
    public static Minecraft create(String userName) {
        instance = new Minecraft(userName);
        return instance;
    }

    // Host: the client half of mod loading: key mappings, then layer definitions and entity renderers
    public void loadClientContent(List<IEventBus> modBuses) {
        for (IEventBus bus : modBuses) {
            bus.post(new RegisterKeyMappingsEvent(options));
        }
        entityRenderDispatcher.load(modBuses);
    }

    // Host: the player joined the integrated server; the client's player mirrors that server player
    public void joinWorld(ServerPlayer serverPlayer) {
        this.connection = new ClientPacketListener(serverPlayer.getUUID());
        this.player = new LocalPlayer(connection, serverPlayer);
    }

    // Host: the client leaves the server (the start calls it on quitting)
    public void leaveWorld() {
        if (player == null) {
            return;
        }
        setScreen(null);
        player = null;
        connection = null;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    // Everything runs on the one game thread, so the task runs at once
    public void execute(Runnable task) {
        task.run();
    }

    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
            System.out.println("[screen] " + old.getClass().getSimpleName() + " closed");
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            System.out.println("[screen] " + newScreen.getClass().getSimpleName() + " opened");
        }
    }

    // Host: one client tick (20 a second), then one frame's view events
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            player.syncFromServer();
        }
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.input.tick();
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player.input));
            fovModifier = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(1.0F)).getNewFovModifier();
            musicManager.tick(NeoForge.EVENT_BUS.post(new SelectMusicEvent(situationalMusic())).getMusic());
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (player != null) {
            computeView();
        }
    }

    private Music situationalMusic() {
        String dimension = player.level().dimension().location().toString();
        return switch (dimension) {
            case "minecraft:the_nether" -> new Music(ResourceLocation.withDefaultNamespace("music.nether"), 12000);
            case "minecraft:the_end" -> new Music(ResourceLocation.withDefaultNamespace("music.end"), 6000);
            default -> new Music(ResourceLocation.withDefaultNamespace("music.game"), 12000);
        };
    }

    // Camera angles from the player's look; fog from the dimension, the overworld's dimmed by night
    private void computeView() {
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(player.getXRot(), 0.0F));
        cameraRoll = angles.getRoll();
        float[] base = switch (player.level().dimension().location().toString()) {
            case "minecraft:the_nether" -> new float[] {0.2F, 0.03F, 0.03F};
            case "minecraft:the_end" -> new float[] {0.09F, 0.075F, 0.09F};
            default -> {
                float angle = (player.level().getDayTime() % 24000L) / 24000.0F - 0.25F;
                float light = (float) Math.max(0.06, Math.min(1.0, Math.cos(angle * 2.0 * Math.PI) * 2.0 + 0.5));
                yield new float[] {0.75F * light, 0.85F * light, 1.0F * light};
            }
        };
        ViewportEvent.ComputeFogColor fog = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeFogColor(base[0], base[1], base[2]));
        fogColor[0] = fog.getRed();
        fogColor[1] = fog.getGreen();
        fogColor[2] = fog.getBlue();
    }

    public float getFovModifier() {
        return fovModifier;
    }

    public float getCameraRoll() {
        return cameraRoll;
    }

    public float[] getFogColor() {
        return fogColor.clone();
    }

    // Host: a key press: to the open screen if there is one, else to the key mappings bound to it.
    // key: a letter or digit ("v"), "escape", a key name ("key.keyboard.v") or a mapping's name
    public boolean pressKey(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        String keyName = k.startsWith("key.keyboard.") ? k : "key.keyboard." + k;
        if (screen != null) {
            String code = keyName.substring("key.keyboard.".length());
            int keyCode = code.equals("escape") ? 256
                    : code.length() == 1 ? Character.toUpperCase(code.charAt(0)) : -1;
            return keyCode >= 0 && screen.keyPressed(keyCode, 0, 0);
        }
        boolean pressed = false;
        for (KeyMapping mapping : options.keyMappings) {
            if (mapping.getKeyName().equals(keyName) || mapping.getName().equals(key)) {
                mapping.click();
                pressed = true;
            }
        }
        return pressed;
    }

    // Host: clicks the open screen's widget whose label is the text (else the one label containing it)
    public boolean clickButton(String label) {
        if (screen == null) {
            return false;
        }
        AbstractWidget target = null;
        List<AbstractWidget> partial = new ArrayList<>();
        for (AbstractWidget widget : screen.children()) {
            String text = Font.strip(widget.getMessage().getString()).trim();
            if (text.equals(label.trim())) {
                target = widget;
                break;
            }
            if (text.toLowerCase(Locale.ROOT).contains(label.trim().toLowerCase(Locale.ROOT))) {
                partial.add(widget);
            }
        }
        if (target == null && partial.size() == 1) {
            target = partial.get(0);
        }
        if (target == null) {
            return false;
        }
        System.out.println("[screen] click \"" + target.getMessage().getString() + "\"");
        return screen.mouseClicked(target.getX() + target.getWidth() / 2.0, target.getY() + target.getHeight() / 2.0, 0);
    }

    // Host: a left click at a point of the open screen
    public boolean clickAt(double x, double y) {
        return screen != null && screen.mouseClicked(x, y, 0);
    }

    // Host: one frame in GUI pixels: the fog-coloured view, the HUD, then the open screen
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        int fog = 0xFF000000 | Math.round(fogColor[0] * 255) << 16 | Math.round(fogColor[1] * 255) << 8
                | Math.round(fogColor[2] * 255);
        graphics.fill(0, 0, image.getWidth(), image.getHeight(), fog);
        if (player != null) {
            gui.render(graphics, 1.0F);
        }
        if (screen != null) {
            screen.render(graphics, -1, -1, 1.0F);
        }
        graphics.flush();
        return image;
    }

    // Host: writes renderFrame() to a PNG file
    public void writeScreenshot(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(renderFrame(), "png", file.toFile());
        System.out.println("[screenshot] " + file);
    }

    // Host: an item's tooltip: its name, then what the ItemTooltipEvent listeners add; each line printed
    public List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines));
        for (Component line : lines) {
            System.out.println("[tooltip] " + line.getString());
        }
        return lines;
    }
}
