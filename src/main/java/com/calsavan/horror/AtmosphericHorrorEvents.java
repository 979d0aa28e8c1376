package com.calsavan.horror;

import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Atmospheric horror scenes — visual and light tricks that build the feeling of wrong-ness.
 *
 * Events use:
 *   - Potion effects (blindness = fog, darkness = stillness)
 *   - Block changes (nature dies)
 *   - Visual-only lightning (no fire, no block damage)
 *   - Phantom sounds (no actual physical objects)
 */
public final class AtmosphericHorrorEvents {

    private AtmosphericHorrorEvents() {}

    /** Range for nature death effects around the player. */
    private static final int RANGE = 10;
    private static final int VERTICAL_RANGE = 4;

    // ── Entry point ───────────────────────────────────────────────────────────

    /** Fires one random atmospheric event for the given player. */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        RandomSource rng = level.getRandom();
        // Nine equally likely slots. Stillness holds two outright and also takes slot 6 whenever
        // no blood moon is active, so outside blood moons it runs 3 times in 9.
        int event = rng.nextInt(9);
        switch (event) {
            case 0 -> fogPulse(player, level, rng);
            case 1 -> natureDeath(player, level, rng);
            case 2 -> lightningFlash(player, level, rng);
            case 3 -> phantomDoorSound(player, level, rng);
            case 4 -> chestOpenBehind(player, level, rng);
            case 5 -> enchantingWhispers(player, level, rng);
            // Sudden nightfall is reachable only from here, and only during a blood moon.
            case 6 -> { if (BloodMoonManager.isBloodMoonActive()) suddenNightfall(player, level, rng);
                         else stillness(player, level, rng); }
            case 7 -> stillness(player, level, rng);
            case 8 -> stillness(player, level, rng);
        }
    }

    // ── Event implementations ─────────────────────────────────────────────────

    /**
     * FOG — blindness effect for 3-6 seconds.
     * Visible change: screen goes dark/foggy. Player can't see far.
     */
    private static void fogPulse(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // Returning early when already blind keeps a running effect from being replaced with a
        // fresh duration.
        if (player.hasEffect(MobEffects.BLINDNESS)) return;
        // Durations are in ticks at 20 per second, so this gives 60 to 120 ticks.
        int duration = (3 + rng.nextInt(4)) * 20; // 3-6 seconds
        // Amplifier 0. The three false flags mean not ambient, no particles and no icon, so
        // nothing on screen explains the fog.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, duration, 0, false, false, false));
        // Subtle sound — a low phantom breath
        level.playSound(null, player.blockPosition(), SoundEvents.PHANTOM_FLAP,
            SoundSource.AMBIENT, 0.5f, 0.3f);
        CalsavanMod.LOGGER.debug("[Calsavan] Fog pulse on {} for {}s",
            player.getName().getString(), duration / 20);
    }

    /**
     * NATURE DEATH — removes nearby flowers, grass, ferns and leaves and turns
     * grass blocks into coarse dirt.
     */
    private static void natureDeath(ServerPlayer player, ServerLevel level, RandomSource rng) {
        int converted = 0;
        BlockPos centre = player.blockPosition();
        // Scans a 21 x 7 x 21 box (3087 positions) with one roll per position.
        for (int dx = -RANGE; dx <= RANGE; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -RANGE; dz <= RANGE; dz++) {
                    if (rng.nextFloat() > 0.6f) continue; // 60% chance per block
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);

                    if (state.is(BlockTags.FLOWERS)) {
                        // The false flag drops no items, so nothing is left behind to pick up.
                        level.destroyBlock(pos, false);
                        converted++;
                    } else if (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                               || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)) {
                        level.destroyBlock(pos, false);
                        converted++;
                    } else if (state.is(Blocks.GRASS_BLOCK)) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
                        converted++;
                    } else if (state.is(BlockTags.LEAVES)) {
                        level.destroyBlock(pos, false);
                        converted++;
                    }
                }
            }
        }
        // The drone plays only when at least one block changed, so bare ground stays silent.
        if (converted > 0) {
            level.playSound(null, centre, ModSounds.HAUNTING_DRONE.get(),
                SoundSource.AMBIENT, 0.3f, 0.4f);
            CalsavanMod.LOGGER.debug("[Calsavan] Nature death — killed {} blocks near {}",
                converted, player.getName().getString());
        }
    }

    /**
     * LIGHTNING FLASH — a visual bolt of lightning at a point near the player.
     * Visual only (LightningBolt entity with no fire or block damage).
     */
    private static void lightningFlash(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // Offset 5-14 blocks away on each horizontal axis
        int dx = (rng.nextBoolean() ? 1 : -1) * (5 + rng.nextInt(10));
        int dz = (rng.nextBoolean() ? 1 : -1) * (5 + rng.nextInt(10));
        // Both axes are at least 5 away, so the nearest possible strike is about 7 blocks off
        // diagonally.
        BlockPos strike = player.blockPosition().offset(dx, 0, dz);
        // Lifts the strike to the top of the column so it lands on the surface, not at the
        // player's Y, which may be underground.
        BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, strike);

        // create can return null, hence the guard. The log line below runs either way.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            // The +0.5 offsets centre the bolt in the block.
            bolt.moveTo(surface.getX() + 0.5, surface.getY(), surface.getZ() + 0.5);
            bolt.setVisualOnly(true); // no fire, no block damage
            level.addFreshEntity(bolt);
        }
        CalsavanMod.LOGGER.debug("[Calsavan] Lightning flash near {} at {}",
            player.getName().getString(), surface);
    }

    /**
     * PHANTOM DOOR — plays a door opening/closing sound where no door exists.
     */
    private static void phantomDoorSound(ServerPlayer player, ServerLevel level, RandomSource rng) {
        BlockPos door = randomOffset(player.blockPosition(), rng);
        level.playSound(null, door, SoundEvents.WOODEN_DOOR_OPEN,
            SoundSource.BLOCKS, 0.8f, 0.9f + rng.nextFloat() * 0.2f);
        // Slam it shut
        BlockPos door2 = door.offset(rng.nextInt(3) - 1, 0, rng.nextInt(3) - 1);
        // The close plays in the same tick as the open, at most one block away on x and z.
        level.playSound(null, door2, SoundEvents.WOODEN_DOOR_CLOSE,
            SoundSource.BLOCKS, 0.8f, 0.9f + rng.nextFloat() * 0.2f);
        CalsavanMod.LOGGER.debug("[Calsavan] Phantom door sound near {} at {}",
            player.getName().getString(), door);
    }

    /**
     * CHEST BEHIND PLAYER — plays a chest open sound from behind the player.
     */
    private static void chestOpenBehind(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // 180° from facing direction
        float yaw = (float) Math.toRadians(player.getYRot());
        // Behind means +sin(yaw) on x and -cos(yaw) on z, because Minecraft's look vector is
        // (-sin, cos).
        int bx = player.getBlockX() + (int)(Math.sin(yaw) * (2 + rng.nextInt(3)));
        int bz = player.getBlockZ() - (int)(Math.cos(yaw) * (2 + rng.nextInt(3)));
        BlockPos behind = new BlockPos(bx, player.getBlockY(), bz);

        level.playSound(null, behind, SoundEvents.CHEST_OPEN,
            SoundSource.BLOCKS, 0.7f, 0.8f + rng.nextFloat() * 0.2f);
        CalsavanMod.LOGGER.debug("[Calsavan] Phantom chest open behind {} at {}",
            player.getName().getString(), behind);
    }

    /**
     * ENCHANTING WHISPERS — plays enchanting table sounds in multiple places simultaneously.
     * Makes it sound like multiple players are enchanting nearby.
     */
    private static void enchantingWhispers(ServerPlayer player, ServerLevel level, RandomSource rng) {
        for (int i = 0; i < 3 + rng.nextInt(3); i++) {
            // Spread within 2 blocks on x and z and 1 on y, so every sound stays close around the
            // player.
            BlockPos pos = player.blockPosition().offset(
                rng.nextInt(5) - 2,
                rng.nextInt(3) - 1,
                rng.nextInt(5) - 2
            );
            level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.AMBIENT, 0.3f + rng.nextFloat() * 0.2f, 0.2f + rng.nextFloat() * 0.3f);
        }
        CalsavanMod.LOGGER.debug("[Calsavan] Enchanting whispers around {}", player.getName().getString());
    }

    /**
     * SUDDEN NIGHTFALL — if it is daytime, darkens the view for the player temporarily.
     * Does NOT change world time — only applies a brief darkness/blindness effect.
     * At night a fog pulse fires instead.
     */
    private static void suddenNightfall(ServerPlayer player, ServerLevel level, RandomSource rng) {
        // Day is checked here rather than in trigger, so at night the fallback is fog, not
        // stillness.
        if (!level.isDay()) {
            // Already night — fire a fog pulse instead
            fogPulse(player, level, rng);
            return;
        }
        // Brief darkness + blindness — looks like sudden darkness
        if (!player.hasEffect(MobEffects.BLINDNESS)) {
            // 60 ticks of blindness (3 s) sit under 240 ticks of darkness (12 s). Each is added
            // only if absent, so a running effect keeps its own duration.
            player.addEffect(new MobEffectInstance(
                MobEffects.BLINDNESS, 60, 0, false, false, false));
        }
        if (!player.hasEffect(MobEffects.DARKNESS)) {
            player.addEffect(new MobEffectInstance(
                MobEffects.DARKNESS, 240, 0, false, false, false));
        }
        player.displayClientMessage(
            Component.literal("The sun... where did the sun go?")
                .withStyle(ChatFormatting.DARK_RED),
            true // action bar
        );
        level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN,
            SoundSource.AMBIENT, 0.4f, 0.3f);
        CalsavanMod.LOGGER.debug("[Calsavan] Sudden nightfall triggered for {}",
            player.getName().getString());
    }

    /**
     * STILLNESS — applies short-lived Darkness effect that feels like an eerie silence.
     * Sometimes also plays one faint sound somewhere nearby.
     */
    private static void stillness(ServerPlayer player, ServerLevel level, RandomSource rng) {
        if (player.hasEffect(MobEffects.DARKNESS)) return;
        // 100 to 200 ticks.
        int duration = (5 + rng.nextInt(6)) * 20; // 5-10 seconds
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, duration, 0, false, false, false));
        // Faint sound to break the silence
        if (rng.nextFloat() < 0.6f) {
            // With duration at least 100 ticks, delay is at least 80, so the check below always
            // passes.
            int delay = duration - 20;
            // Played immediately; the delay is only checked to be positive
            if (delay > 0) {
                // Use a random ambient sound at low volume
                SoundEvent[] breakingSounds = {
                    SoundEvents.STONE_STEP, SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundEvents.CHEST_CLOSE, ModSounds.HAUNTING_DRONE.get()
                };
                SoundEvent s = breakingSounds[rng.nextInt(breakingSounds.length)];
                BlockPos pos = randomOffset(player.blockPosition(), rng);
                // A volume of 0.08 keeps the sound barely audible.
                level.playSound(null, pos, s, SoundSource.AMBIENT, 0.08f, 0.4f);
            }
        }
        CalsavanMod.LOGGER.debug("[Calsavan] Stillness for {} ({}s)",
            player.getName().getString(), duration / 20);
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private static net.minecraft.core.BlockPos randomOffset(net.minecraft.core.BlockPos centre, RandomSource rng) {
        int dx, dy, dz;
        // x and z range over -10 to 10 and y over -4 to 4. Offsets with |dx| + |dz| below 3 are
        // redrawn so the sound never sits on the player. Only 13 of 441 horizontal pairs are
        // rejected, so the loop almost always ends on the first pass.
        do {
            dx = rng.nextInt(21) - 10;
            dy = rng.nextInt(9) - 4;
            dz = rng.nextInt(21) - 10;
        } while (Math.abs(dx) + Math.abs(dz) < 3);
        return centre.offset(dx, dy, dz);
    }
}
