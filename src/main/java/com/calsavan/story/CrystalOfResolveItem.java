package com.calsavan.story;

import com.calsavan.CalsavanMod;
import com.calsavan.network.OpenChoiceScreenPayload;
import com.calsavan.network.OpenResetScreenPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Crystal of Resolve — the story's end-item.
 *
 * <ul>
 *   <li>Stage &lt; REVELATION → right-click is blocked (action bar message).</li>
 *   <li>Stage REVELATION or later, not resolved → opens the choice screen.</li>
 *   <li>Stage == RESOLVED → right-click shows a hint; sneak + right-click opens the reset screen.</li>
 * </ul>
 */
public class CrystalOfResolveItem extends Item {

    public CrystalOfResolveItem(Properties properties) {
        // A stack size of 1 means the inventory add below either takes the whole crystal or none
        // of it. Fire resistance keeps it from burning as a dropped item.
        super(properties.stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client only reports success. Stage checks, sounds and screen packets all happen on
        // the server.
        if (level.isClientSide) {
            return InteractionResultHolder.success(stack);
        }

        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.pass(stack);
        }

        StoryStage stage = StoryProgressManager.getStage(sp);

        // ── Too early: crystal is inert ──
        if (stage.isBefore(StoryStage.REVELATION)) {
            sp.displayClientMessage(
                Component.literal("The crystal is cold and silent. It is not yet your time.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                true // action bar — doesn't clog chat
            );
            return InteractionResultHolder.fail(stack);
        }

        // ── After resolution: a quiet keepsake ──
        if (stage == StoryStage.RESOLVED) {
            if (!player.isShiftKeyDown()) {
                // Plain right-click — show the hint message.
                sp.displayClientMessage(
                    Component.literal("You have already chosen.  (Sneak + right-click to begin again.)")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                    true
                );
            } else {
                // Sneak + right-click — present the reset prompt.
                presentReset(sp);
            }
            // Both branches return fail, because the reset screen is opened by packet, not by the
            // use result.
            return InteractionResultHolder.fail(stack);
        }

        // ── Revelation stage: open the choice screen ──
        presentChoice(sp);
        return InteractionResultHolder.success(stack);
    }

    private static void presentChoice(ServerPlayer player) {
        // Passing a null player plays the sound to everyone nearby, the user included. The reset
        // prompt reuses the same sound, quieter and lower (0.6, 0.5).
        player.level().playSound(null,
            player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS,
            1.2f, 0.7f
        );
        PacketDistributor.sendToPlayer(player, new OpenChoiceScreenPayload());
    }

    private static void presentReset(ServerPlayer player) {
        player.level().playSound(null,
            player.blockPosition(),
            SoundEvents.AMETHYST_BLOCK_RESONATE,
            SoundSource.PLAYERS,
            0.6f, 0.5f
        );
        PacketDistributor.sendToPlayer(player, new OpenResetScreenPayload());
    }

    // -------------------------------------------------------------------------
    // Static helpers for giving the crystal
    // -------------------------------------------------------------------------

    /**
     * Gives a Crystal of Resolve to {@code player}, dropping it if the
     * inventory is full, and announces it in chat.
     */
    public static void giveCrystalTo(ServerPlayer player) {
        giveNamedCrystalTo(player,
            Component.literal("Crystal of Resolve")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD, ChatFormatting.ITALIC),
            Component.literal("A crystal materializes where the dragon fell."),
            Component.literal("(Right-click the Crystal of Resolve when you are ready.)")
        );
    }

    /**
     * Gives the post-resolution keepsake to {@code player}, dropping it if the
     * inventory is full.
     */
    public static void giveKeepsake(ServerPlayer player) {
        // The keepsake is the same item type with only a different name, so its right-click
        // behavior still depends on the story stage alone.
        ItemStack stack = new ItemStack(CalsavanMod.CRYSTAL_OF_RESOLVE.get());
        stack.set(DataComponents.CUSTOM_NAME,
            Component.literal("A Quiet Crystal")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // add returns false when the crystal could not go into the inventory. Because the stack
        // size is 1, none of it went in, and the whole crystal is dropped.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.sendSystemMessage(
            Component.literal("(Sneak + right-click the crystal to begin again.)")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static void giveNamedCrystalTo(ServerPlayer player, Component name, Component line1, Component line2) {
        ItemStack stack = new ItemStack(CalsavanMod.CRYSTAL_OF_RESOLVE.get());
        stack.set(DataComponents.CUSTOM_NAME, name);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        // The empty lines before and after frame the two announcement lines in chat.
        player.sendSystemMessage(Component.empty());
        player.sendSystemMessage(
            line1.copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(
            line2.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
        );
        player.sendSystemMessage(Component.empty());
    }
}
