/*
 * Runs server-side sleep logic for players, keyed by UUID in static sets and a map that both event
 * handlers share. Every check that a player may keep sleeping can end the sleep for several
 * reasons, tested in a fixed order: the DENIAL story stage, a nearby stalker, a tier 3 arrival
 * roll, very low willpower, then a random nightmare. Each denial returns early, so later checks
 * are skipped. The same check also rolls once per sleep for a doppelganger at the foot of the bed.
 * Waking removes that doppelganger, clears the per-sleep rolls and, unless the wake was immediate,
 * rewards the sleep.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModEntityTypes;
import com.calsavan.ModSounds;
import com.calsavan.network.ScreenFlashPayload;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class SleepHandler {

    /**
     * Players who already had the doppelganger roll this sleep; wake-up clears the entry so each
     * sleep gets exactly one roll.
     */
    private static final Set<UUID> sleepRolled = new HashSet<>();
    /**
     * Players already interrupted in the DENIAL stage; nothing here removes entries, so each
     * player gets that interruption at most once while this in-memory set lives.
     */
    private static final Set<UUID> denialInterrupted = new HashSet<>();
    /**
     * Players who already had the tier 3 stalker-arrival roll this sleep; cleared on wake like
     * sleepRolled.
     */
    private static final Set<UUID> stalkerSleepRolled = new HashSet<>();
    /**
     * Doppelganger spawned for each player, kept so wake-up can find and discard it; spawning
     * returns early if an entry exists, so there is at most one per player.
     */
    private static final Map<UUID, DoppelgangerEntity> bedsideDoppelgangers = new HashMap<>();
    private static final float BEDSIDE_DOPPEL_CHANCE = 0.25f;

    private static final String[] NIGHTMARES = {
        "\u263d I was running. I don't know from what. I couldn't stop.",
        "\u263d There was a version of me in the dream who had given up. I couldn't look at it.",
        "\u263d I woke up and didn't know what was real for a moment. That was the worst part.",
        "\u263d In the dream, I tried to call for help. No sound came out.",
        "\u263d Someone was there. Someone I trusted. They walked away.",
        "\u263d I dreamed I disappeared and no one noticed.",
        "\u263d I was back in a place I thought I'd left. I hadn't left at all.",
        "\u263d A door that wouldn't close. I kept pushing. It kept opening.",
        "\u263d I heard my own voice saying things I thought I'd never say.",
        "\u263d I almost reached out to someone in the dream. I put the phone down."
    };

    @SubscribeEvent
    public void onPlayerWakeUp(PlayerWakeUpEvent event) {
        // Only server players are handled; other entities return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // Cleanup runs before the wakeImmediately check, so even a cut-short sleep discards the
        // doppelganger and resets both rolls.
        despawnBedsideDoppelganger(player);
        sleepRolled.remove(id);
        stalkerSleepRolled.remove(id);
        // When the event reports an immediate wake, the sleep earns no willpower, compassion
        // credit or nightmare.
        if (event.wakeImmediately()) return;

        WillpowerManager.onSleep(player);
        CompassionStreakHandler.recordAct(player, CompassionStreakHandler.Act.SLEEP);

        // INTRUSION stage: chance of a nightmare screen flash and message on waking
        StoryStage wakeStage = StoryProgressManager.getStage(player);
        if (wakeStage == StoryStage.INTRUSION) {
            // nextFloat below 0.4 gives a 40% chance per wake in the INTRUSION stage.
            if (player.getRandom().nextFloat() < 0.4f) {
                PacketDistributor.sendToPlayer(player,
                    new ScreenFlashPayload(10));
                String nightmare = NIGHTMARES[player.getRandom().nextInt(NIGHTMARES.length)];
                player.sendSystemMessage(Component.literal(nightmare)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    @SubscribeEvent
    public void onCanContinueSleeping(CanContinueSleepingEvent event) {
        // With the config flag off nothing below runs, including the doppelganger roll.
        if (!Config.nightmareWakeupsEnabled) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();

        // DENIAL stage: guaranteed rough sleep interruption
        StoryStage stage = StoryProgressManager.getStage(player);
        // DENIAL is tested first, so on its one interruption no other check or roll happens.
        if (stage == StoryStage.DENIAL && !denialInterrupted.contains(id)) {
            denialInterrupted.add(id);
            event.setContinueSleeping(false);
            player.displayClientMessage(
                Component.literal("You can't seem to settle. Your thoughts are too loud.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            return;
        }

        // Roll for bedside doppelganger once per sleep session
        if (!sleepRolled.contains(id)) {
            // Marked before rolling, so a failed 25% roll is not retried on later checks during
            // the same sleep.
            sleepRolled.add(id);
            if (player.getRandom().nextFloat() < BEDSIDE_DOPPEL_CHANCE) {
                trySpawnBedsideDoppelganger(player);
            }
        }

        // Stalker-aware: deny sleep if a stalker is nearby
        boolean stalkerClose = StalkerAmbientSpawner.isStalkerNearby(player, 30.0);
        if (stalkerClose) {
            event.setContinueSleeping(false);
            String[] sleepDenials = {
                "You can't sleep... something is watching from the dark.",
                "The presence outside won't let you rest.",
                "You hear breathing outside. Sleep won't come.",
                "Something is out there. You can feel it staring.",
                "Every time you close your eyes, you feel it closer."
            };
            player.displayClientMessage(
                Component.literal(sleepDenials[player.getRandom().nextInt(sleepDenials.length)])
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            ServerLevel level = (ServerLevel) player.serverLevel();
            level.playSound(null, player.blockPosition(), ModSounds.TAPPING.get(),
                SoundSource.HOSTILE, 0.3f, 0.3f);
            return;
        }

        // Tier 3: 40% chance once per sleep that a stalker arrives and wakes the player
        int tier = WillpowerManager.getTier(player);
        // Reached only when no stalker is near. The single 40% roll per sleep can wake the player
        // and spawn a stalker.
        if (tier == 3 && !stalkerSleepRolled.contains(id)) {
            stalkerSleepRolled.add(id);
            if (player.getRandom().nextFloat() < 0.40f) {
                event.setContinueSleeping(false);
                player.displayClientMessage(
                    Component.literal("Something just arrived outside.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
                ServerLevel level = (ServerLevel) player.serverLevel();
                level.playSound(null, player.blockPosition(), ModSounds.DEEP_RUMBLE.get(),
                    SoundSource.HOSTILE, 0.5f, 0.2f);
                StalkerAmbientSpawner.spawnStalkerNearPlayer(player, level);
                return;
            }
        }

        // Willpower bands: 50 or more never interrupts, below 15 fails every check, and anything
        // between rolls a nightmare.
        float wp = WillpowerManager.getWillpower(player);
        // Willpower >= 50: no nightmares — reward for good willpower
        if (wp >= 50) return;
        if (wp < 15) {
            // Willpower very low: deny sleep
            event.setContinueSleeping(false);
            player.displayClientMessage(
                Component.literal("You can't sleep. The shadows won't let you.")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                true);
            return;
        }

        // Odds apply per check, not per sleep: willpower 20 gives 0.01, willpower 30 gives 0.003.
        float chance = wp < 25 ? 0.01f : 0.003f;
        if (player.getRandom().nextFloat() < chance) {
            event.setContinueSleeping(false);
            String msg = NIGHTMARES[player.getRandom().nextInt(NIGHTMARES.length)];
            // Passing false sends the nightmare to chat, while the other denials use the action
            // bar.
            player.displayClientMessage(
                Component.literal(msg).withStyle(ChatFormatting.DARK_RED),
                false);
            WillpowerManager.drainWillpower(player, 5);
            // Darkness for 60 ticks (3 seconds) at amplifier 0, marked ambient with no particles
            // and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, true, false, false));
            ServerLevel level = (ServerLevel) player.serverLevel();
            level.playSound(null, player.blockPosition(), ModSounds.HAUNTING_DRONE.get(),
                SoundSource.AMBIENT, 0.8f, 0.3f);
        }
    }

    /**
     * Places one doppelganger just past the foot of the sleeping player's bed, facing the bed, and
     * records it. It gives up quietly if one is already recorded, the player has no sleeping
     * position, the block is not a bed, or the entity cannot be created.
     */
    private static void trySpawnBedsideDoppelganger(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.serverLevel();
        UUID id = player.getUUID();
        if (bedsideDoppelgangers.containsKey(id)) return;

        BlockPos bedPos = player.getSleepingPos().orElse(null);
        if (bedPos == null) return;

        BlockState bedState = level.getBlockState(bedPos);
        if (!(bedState.getBlock() instanceof BedBlock)) return;

        Direction facing = bedState.getValue(BedBlock.FACING);
        // Example: a bed facing north with its head at z=10 has its foot at z=11 (opposite is
        // south, +z), so the spawn block is z=12.
        BlockPos footPos = bedState.getValue(BedBlock.PART) == BedPart.HEAD
                ? bedPos.relative(facing.getOpposite()) : bedPos;

        // Doppelganger stands just past the foot of the bed (opposite the head direction)
        BlockPos spawnPos = footPos.relative(facing.getOpposite());
        double sx = spawnPos.getX() + 0.5;
        // Y comes from the foot block itself, so the figure stands at the bed's floor level.
        double sy = footPos.getY();
        double sz = spawnPos.getZ() + 0.5;

        DoppelgangerEntity doppel = ModEntityTypes.DOPPELGANGER.get().create(level);
        if (doppel == null) return;

        doppel.moveTo(sx, sy, sz);
        doppel.setOwnerUUID(player.getUUID());
        // Persistence stops distance despawning, so the entity stays until wake-up discards it.
        doppel.setPersistenceRequired();

        // Face the sleeping position
        double dx = bedPos.getX() + 0.5 - sx;
        double dz = bedPos.getZ() + 0.5 - sz;
        // Yaw 0 faces +z. From z=12.5 toward a head at z=10.5, dx=0 and dz=-2, giving 180 or -180,
        // which faces -z toward the bed.
        float yRot = (float)(Math.atan2(-dx, dz) * (180.0 / Math.PI));
        doppel.setYRot(yRot);
        doppel.setYHeadRot(yRot);
        doppel.setYBodyRot(yRot);

        doppel.setCustomName(Component.literal("\u00A7kDoppelganger"));
        doppel.setCustomNameVisible(false);
        level.addFreshEntity(doppel);
        bedsideDoppelgangers.put(id, doppel);

        // Effects
        level.playSound(null, spawnPos, ModSounds.I_SEE_YOU_WHISPER.get(), SoundSource.HOSTILE, 0.2f, 0.3f);
        level.sendParticles(ParticleTypes.SCULK_SOUL, sx, sy + 0.5, sz, 5, 0.2, 0.3, 0.2, 0.01);

        CalsavanMod.LOGGER.debug("[Calsavan] Bedside doppelganger spawned at ({}, {}, {}) for {}",
            spawnPos.getX(), (int) sy, spawnPos.getZ(), player.getName().getString());
    }

    /**
     * Removes the map entry first, so the record is dropped even when the entity is already gone
     * and the effects are skipped.
     */
    private static void despawnBedsideDoppelganger(ServerPlayer player) {
        UUID id = player.getUUID();
        DoppelgangerEntity doppel = bedsideDoppelgangers.remove(id);
        if (doppel == null || doppel.isRemoved()) return;
        ServerLevel level = (ServerLevel) player.serverLevel();
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
            doppel.getX(), doppel.getY() + 1.0, doppel.getZ(),
            15, 0.3, 0.5, 0.3, 0.03);
        doppel.discard();
        CalsavanMod.LOGGER.debug("[Calsavan] Bedside doppelganger despawned for {}", player.getName().getString());
    }
}
