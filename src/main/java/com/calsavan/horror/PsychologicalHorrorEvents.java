/*
 * Spawns short-lived scare effects around one player on the server and undoes the timed ones
 * later. trigger checks the config flag and the willpower tier, then rolls one of seven effects,
 * with armor stands taking two of the eight outcomes. Effects that must be undone are stored in
 * static maps keyed by player UUID, each with the server tick it started. tick must run for each
 * player on every tick to expire stands, keep staring animals turned, restore sign text and drive
 * the persistent stare. cleanUp and clearAll tear this state down, and the plain HashMaps have no
 * synchronization.
 */
package com.calsavan.horror;

import com.calsavan.Config;
import com.calsavan.CalsavanMod;
import com.calsavan.ModSounds;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * Seven psychological horror events:
 *
 * 1. ArmorStandStalker   – 1-3 silent armor stands appear behind the
 *    player, facing them. Disappear after 45 seconds.
 *
 * 2. CrypticSign         – Places a sign facing the player with a
 *    threatening message.
 *
 * 3. CreepyInventoryItem – A creepy named item suddenly appears in the
 *    player's inventory.
 *
 * 4. CreepyChest         – Places a chest near the player with creepy
 *    items inside (a name tag reading "YOU", a bone, rotten flesh).
 *
 * 5. BlocksShift         – Blocks near the player change to a darker or
 *    worn variant, making the player second-guess their surroundings.
 *    Lower tiers shift fewer blocks.
 *
 * 6. MobStaring          – Nearby animals stop moving and face the
 *    player for a few seconds.
 *
 * 7. SignRewrite          – Up to three nearby signs' text changes to
 *    creepy messages and is restored later. A block update is sent so
 *    the change is visible instantly.
 */
public final class PsychologicalHorrorEvents {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PsychologicalHorrorEvents() {}

    // Shared radius constants for block scanning
    private static final int HORIZONTAL_RANGE = 8;
    /**
     * Together with HORIZONTAL_RANGE this bounds both randomOffset and the signRewrite scan:
     * offsets of -8..8 on x and z and -3..3 on y form a 17 x 7 x 17 box of 2023 positions around
     * the player's block.
     */
    private static final int VERTICAL_RANGE = 3;

    // ── Tick-based state ──────────────────────────────────────────────────

    // Armor stand stalkers
    private record StandEntry(ArmorStand stand, long spawnTick) {}
    /**
     * Each player's stands are listed with their spawn tick. tick drops an entry once its stand is
     * removed or too old, and removes the list when it empties, so the map holds no empty lists.
     */
    private static final Map<UUID, List<StandEntry>> activeStands = new HashMap<>();
    /**
     * tick compares with a strict greater-than, so a stand spawned at tick 1000 is still present
     * at 1900 and is discarded at 1901.
     */
    private static final int STAND_LIFETIME = 900; // ticks (45s)

    // Mob staring
    private record StaringEntry(List<Animal> mobs, long spawnTick) {}
    /**
     * Holds one entry per player, so a second mobStaring call replaces the earlier group and its
     * start tick instead of adding to them.
     */
    private static final Map<UUID, StaringEntry> activeStarings = new HashMap<>();
    /**
     * Same strict comparison as the stands: the animals are re-turned through age 100 and released
     * at age 101.
     */
    private static final int STARING_DURATION = 100; // ticks (5s)

    // ── Persistent stare (at or below WP 65) ──────────────────────────────
    /** Willpower threshold at or below which passive mobs permanently stare. */
    private static final float PERSISTENT_STARE_WP_THRESHOLD = 65.0f;

    /** Radius (blocks) for persistent stare detection. */
    private static final int PERSISTENT_STARE_RADIUS = 16;

    /** Tracks which mobs are currently set to persistently stare per player. */
    private static final Map<UUID, List<PathfinderMob>> persistentStarings = new HashMap<>();

    // Sign rewrite
    private record SignRewriteEntry(ServerLevel level, BlockPos pos, SignText originalFront, long spawnTick) {}
    /**
     * Each entry keeps its level and the original front text, so cleanUp and clearAll can restore
     * a sign without being given a level.
     */
    private static final Map<UUID, List<SignRewriteEntry>> activeSignRewrites = new HashMap<>();
    /**
     * After 160 ticks tick puts the stored front text back, then drops the entry.
     */
    private static final int SIGN_REWRITE_DURATION = 160; // ticks (8s)

    // ── Sign message pool ─────────────────────────────────────────────────

    private static final String[] SIGN_MESSAGES = {
            "TURN BACK", "I SEE YOU", "STOP DIGGING", "GO BACK",
            "BEHIND YOU", "RUN", "NOT ALONE", "IT WATCHES",
            "DON'T LOOK", "LEAVE NOW", "TOO DEEP", "HE FOLLOWS",
    };

    /**
     * Only signRewrite draws from this pool, and only crypticSign draws from SIGN_MESSAGES. Either
     * way the message goes on line index 1 and the other three lines are blanked.
     */
    private static final String[] REWRITE_MESSAGES = {
            "HELP ME", "IT'S INSIDE", "DON'T TRUST THEM", "LOOK BEHIND YOU",
            "I DIED HERE", "YOU'RE NEXT", "NO EXIT", "HE SEES ALL",
            "CAN YOU HEAR IT", "NOT REAL", "WAKE UP", "THEY KNOW",
    };

    // ── Trigger dispatch ───────────────────────────────────────────────────

    /**
     * Triggers a random psychological horror event for the given player.
     */
    public static void trigger(ServerPlayer player, ServerLevel level) {
        // The config check comes first, so a disabled feature costs not even the tier lookup.
        if (!Config.psychologicalEventsEnabled) return;

        // Tier 0 means no event. Tiers 2 and 3 get stronger variants, and any other value falls to
        // the default branches below, which give one stand or 3-7 shifted blocks.
        int tier = WillpowerManager.getTier(player);
        // Psychological events only for Tier 1+
        if (tier == 0) return;

        RandomSource rng = level.getRandom();
        // nextInt(8) gives 0..7 with equal odds. The armor stand holds two values, so it fires a
        // quarter of the time and each other event fires one time in eight.
        int roll = rng.nextInt(8);

        switch (roll) {
            case 0, 7 -> armorStandStalker(player, level, rng, tier);
            case 1 -> crypticSign(player, level, rng);
            case 2 -> creepyInventoryItem(player, level, rng);
            case 3 -> creepyChest(player, level, rng);
            case 4 -> blocksShift(player, level, rng, tier);
            case 5 -> mobStaring(player, level, rng);
            case 6 -> signRewrite(player, level, rng);
        }
    }

    // ── Event 1: Armor stand stalker ──────────────────────────────────────

    private static void armorStandStalker(ServerPlayer player, ServerLevel level,
                                           RandomSource rng, int tier) {
        // Tier 3 gives three stands, tier 2 gives two, and any other tier gives one.
        int count = switch (tier) {
            case 3 -> 3;
            case 2 -> 2;
            default -> 1;
        };

        // Each stand is placed opposite the player's look direction, rotated a further 45 degrees
        // per index. At yaw 0, with the player facing +z, and dist 5, sin is 0 and cos is 1, so
        // stand 0 lands at (px, pz - 5), straight behind.
        for (int i = 0; i < count; i++) {
            // Spawn behind the player at varying distances
            float yaw = (float) Math.toRadians(player.getYRot() + i * 45);
            int dist = 4 + rng.nextInt(4); // 4-7 blocks behind
            double x = player.getX() + Math.sin(yaw) * dist;
            double z = player.getZ() - Math.cos(yaw) * dist;
            double y = player.getY(); // Same height as player

            // Compute yaw toward player
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            // atan2(-dx, dz) converts the offset to the game's yaw, where 0 faces +z. For the
            // stand at (px, pz - 5), dx is 0 and dz is 5, so lookYaw is 0 and the stand faces +z
            // toward the player.
            float lookYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

            ArmorStand stand = new ArmorStand(level, x, y, z);
            stand.setYRot(lookYaw);
            stand.setYHeadRot(lookYaw);
            // Silent and invulnerable, so the stand leaves only through tick's lifetime check,
            // cleanUp, clearAll or other removal.
            stand.setSilent(true);
            stand.setInvulnerable(true);

            // Horror gear: wither skeleton skull, leather armour
            stand.setCustomName(Component.literal("???")
                    .withStyle(ChatFormatting.OBFUSCATED));
            stand.setCustomNameVisible(false);
            stand.setItemSlot(EquipmentSlot.HEAD,
                    new ItemStack(Items.WITHER_SKELETON_SKULL));
            stand.setItemSlot(EquipmentSlot.CHEST,
                    new ItemStack(Items.LEATHER_CHESTPLATE));
            stand.setItemSlot(EquipmentSlot.LEGS,
                    new ItemStack(Items.LEATHER_LEGGINGS));
            stand.setItemSlot(EquipmentSlot.FEET,
                    new ItemStack(Items.LEATHER_BOOTS));

            // The stand is recorded with the same server tick counter that tick later reads, so
            // its age is measured on one clock.
            level.addFreshEntity(stand);
            activeStands.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                    .add(new StandEntry(stand, level.getServer().getTickCount()));

            CalsavanMod.LOGGER.debug(
                    "[Calsavan] Armor stand stalker spawned behind {} at ({}, {}, {})",
                    player.getName().getString(), (int) x, (int) y, (int) z);
        }

        // Play a creepy whisper
        if (tier == 3) {
            // Only tier 3 adds the whisper, at volume 0.3 and pitch 0.3. A null first argument
            // plays it to every nearby player, including the target.
            level.playSound(null, player.blockPosition(),
                    ModSounds.CREEPY_GHOST_WHISPER.get(),
                    SoundSource.AMBIENT, 0.3f, 0.3f);
        }
    }

    // ── Event 2: Cryptic sign ─────────────────────────────────────────────

    private static void crypticSign(ServerPlayer player, ServerLevel level,
                                     RandomSource rng) {
        // Find an air block near the player's current position
        for (int attempt = 0; attempt < 25; ++attempt) {
            // Up to 25 samples are taken. A spot qualifies when it is air above a non-air block.
            // If no sample qualifies, the method returns without placing anything.
            BlockPos pos = randomOffset(player.blockPosition(), rng);
            if (level.getBlockState(pos).isAir()
                    && !level.getBlockState(pos.below()).isAir()
                    && !pos.equals(player.blockPosition())) {

                // Point the sign toward the player
                double dx = player.getX() - (pos.getX() + 0.5);
                double dz = player.getZ() - (pos.getZ() + 0.5);
                double angle = Math.toDegrees(Math.atan2(-dx, dz));
                // The 0-359 facing is snapped to the 16 sign rotations of 22.5 degrees each. With
                // the player due +z, the angle is 0 and the rotation is 0. With dx = -3 and dz =
                // 0, atan2(3, 0) is 90, giving 90 / 22.5 = 4. floorMod maps -90 to 12 instead of
                // -4.
                int rotation = Math.floorMod((int) Math.round(angle / 22.5), 16);

                BlockState signState = Blocks.OAK_SIGN.defaultBlockState()
                        .setValue(StandingSignBlock.ROTATION, rotation);
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos, signState, 3);

                // If the new block has no sign block entity, the sign stays blank, but the method
                // still logs and returns.
                if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
                    String message = SIGN_MESSAGES[rng.nextInt(SIGN_MESSAGES.length)];
                    SignText front = sign.getFrontText()
                            .setMessage(0, Component.empty())
                            .setMessage(1, Component.literal(message).withStyle(ChatFormatting.DARK_RED))
                            .setMessage(2, Component.empty())
                            .setMessage(3, Component.empty());
                    // The true argument selects the front side, the side the rotation turned
                    // toward the player.
                    sign.setText(front, true);
                    sign.setChanged();

                    // Send block update so the player sees it immediately
                    level.sendBlockUpdated(pos, signState, signState, 3);
                }

                CalsavanMod.LOGGER.debug("[Calsavan] Cryptic sign placed at {} near {}",
                        pos, player.getName().getString());
                return;
            }
        }
    }

    // ── Event 3: Creepy inventory item ────────────────────────────────────

    private static void creepyInventoryItem(ServerPlayer player, ServerLevel level,
                                             RandomSource rng) {
        // Give the player a creepy item
        int itemRoll = rng.nextInt(6);
        // Six outcomes with equal odds: cases 0-4 are explicit and default handles roll 5.
        ItemStack item = switch (itemRoll) {
            case 0 -> {
                // Note that says it can see you
                ItemStack stack = new ItemStack(Items.PAPER);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("???")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                stack.set(DataComponents.LORE,
                        new ItemLore(List.of(
                                Component.literal("I can see you.").withStyle(ChatFormatting.GRAY)
                        )));
                yield stack;
            }
            case 1 -> {
                ItemStack stack = new ItemStack(Items.BONE);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("Yours?").withStyle(ChatFormatting.DARK_RED));
                stack.set(DataComponents.LORE,
                        new ItemLore(List.of(
                                Component.literal("This looks familiar...").withStyle(ChatFormatting.GRAY)
                        )));
                yield stack;
            }
            case 2 -> {
                // Clock: time is running out
                ItemStack stack = new ItemStack(Items.CLOCK);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("Time Is Running Out")
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                stack.set(DataComponents.LORE,
                        new ItemLore(List.of(
                                Component.literal("Tick. Tick. Tick.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                        )));
                yield stack;
            }
            case 3 -> {
                // Compass named as if it points to the player
                ItemStack stack = new ItemStack(Items.COMPASS);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("It Points To You").withStyle(ChatFormatting.DARK_RED));
                yield stack;
            }
            case 4 -> {
                // Name tag with the player's name
                ItemStack stack = new ItemStack(Items.NAME_TAG);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal(player.getName().getString())
                                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.OBFUSCATED));
                stack.set(DataComponents.LORE,
                        new ItemLore(List.of(
                                Component.literal("I know your name.").withStyle(ChatFormatting.GRAY)
                        )));
                yield stack;
            }
            default -> {
                // Generic creepy item
                ItemStack stack = new ItemStack(Items.ROTTEN_FLESH);
                stack.set(DataComponents.CUSTOM_NAME,
                        Component.literal("A Gift").withStyle(ChatFormatting.DARK_RED));
                stack.set(DataComponents.LORE,
                        new ItemLore(List.of(
                                Component.literal("From a friend.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                        )));
                yield stack;
            }
        };

        // The stack goes straight into the inventory, and the quiet pickup sound below is the only
        // cue.
        player.getInventory().add(item);

        // Play a pickup sound to alert the player
        level.playSound(null, player.blockPosition(),
                SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.15f, 0.5f);
        CalsavanMod.LOGGER.debug("[Calsavan] Creepy item given to {}",
                player.getName().getString());
    }

    // ── Event 4: Creepy chest ─────────────────────────────────────────────

    private static void creepyChest(ServerPlayer player, ServerLevel level,
                                     RandomSource rng) {
        // Same 25-sample search as crypticSign. randomOffset already keeps the chest at least 3
        // blocks from the player horizontally.
        for (int attempt = 0; attempt < 25; ++attempt) {
            BlockPos pos = randomOffset(player.blockPosition(), rng);
            if (level.getBlockState(pos).isAir()
                    && !level.getBlockState(pos.below()).isAir()) {

                level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);

                if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                    // Fill with creepy items
                    ItemStack bone = new ItemStack(Items.BONE);
                    bone.set(DataComponents.CUSTOM_NAME,
                            Component.literal("???").withStyle(ChatFormatting.DARK_RED));
                    // In a 27-slot chest, slots 9-17 form the middle row, so slots 11, 13 and 15
                    // sit evenly spaced at its centre with the bone in the middle.
                    chest.setItem(13, bone);

                    ItemStack nameTag = new ItemStack(Items.NAME_TAG);
                    nameTag.set(DataComponents.CUSTOM_NAME,
                            Component.literal("YOU").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                    chest.setItem(11, nameTag);

                    chest.setItem(15, new ItemStack(Items.ROTTEN_FLESH, 3));
                    chest.setChanged();
                }

                CalsavanMod.LOGGER.debug("[Calsavan] Creepy chest placed at {} near {}",
                        pos, player.getName().getString());
                return;
            }
        }
    }

    // ── Event 5: Blocks shift ─────────────────────────────────────────────

    private static void blocksShift(ServerPlayer player, ServerLevel level,
                                     RandomSource rng, int tier) {
        // The target count scales with tier. Tier 3 draws 8 + 0..8, giving 8-16.
        int blocksToShift = switch (tier) {
            case 3 -> 8 + rng.nextInt(9);  // 8-16 blocks
            case 2 -> 5 + rng.nextInt(6);  // 5-10 blocks
            default -> 3 + rng.nextInt(5); // 3-7 blocks
        };

        int shifted = 0;
        // Sampling stops at 40 tries or when the target is reached, so a high target can end
        // short. No replacement block is itself a key in BLOCK_SWAPS, so a position sampled twice
        // is shifted only once.
        for (int attempt = 0; attempt < 40 && shifted < blocksToShift; ++attempt) {
            BlockPos pos = randomOffset(player.blockPosition(), rng);
            BlockState state = level.getBlockState(pos);

            // Swap to the mapped variant if the block has one
            for (var entry : BLOCK_SWAPS.entrySet()) {
                if (state.is(entry.getKey())) {
                    // Doors are two blocks, so the partner half is found from HALF (lower means
                    // the partner is above, upper means below) and swapped too. withPropertiesOf
                    // copies the shared properties, such as facing, hinge and open state, from
                    // each half.
                    if (state.hasProperty(DoorBlock.HALF)) {
                        BlockPos other = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                                ? pos.above() : pos.below();
                        level.setBlock(other, entry.getValue().withPropertiesOf(level.getBlockState(other)), 2);
                    }
                    // Copying properties also keeps log orientation, so an oak log lying along x
                    // becomes a stripped log along x.
                    level.setBlock(pos, entry.getValue().withPropertiesOf(state), 3);
                    ++shifted;
                    break;
                }
            }
        }

        if (shifted > 0) {
            CalsavanMod.LOGGER.debug("[Calsavan] Shifted {} blocks near {}",
                    shifted, player.getName().getString());
        }
    }

    /**
     * Maps each source block to its darker or worn replacement. blocksShift only reads it, and
     * since no value is also a key, one swap never leads to another.
     */
    private static final Map<Block, Block> BLOCK_SWAPS =
            Map.ofEntries(
                    Map.entry(Blocks.OAK_PLANKS, Blocks.DARK_OAK_PLANKS),
                    Map.entry(Blocks.BIRCH_PLANKS, Blocks.DARK_OAK_PLANKS),
                    Map.entry(Blocks.SPRUCE_PLANKS, Blocks.DARK_OAK_PLANKS),
                    Map.entry(Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS),
                    Map.entry(Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE),
                    Map.entry(Blocks.STONE, Blocks.ANDESITE),
                    Map.entry(Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE),
                    Map.entry(Blocks.GLASS, Blocks.TINTED_GLASS),
                    Map.entry(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG),
                    Map.entry(Blocks.BIRCH_LOG, Blocks.STRIPPED_BIRCH_LOG),
                    Map.entry(Blocks.WHITE_WOOL, Blocks.BLACK_WOOL),
                    Map.entry(Blocks.OAK_DOOR, Blocks.DARK_OAK_DOOR)
            );

    // ── Event 6: Mob staring ──────────────────────────────────────────────

    private static void mobStaring(ServerPlayer player, ServerLevel level,
                                    RandomSource rng) {
        // Find nearby passive mobs
        AABB area = player.getBoundingBox().inflate(20.0);
        // Searches the player's box grown by 20 blocks on every side, and only Animal entities,
        // unlike the persistent stare, which also takes villagers.
        List<Animal> nearbyMobs = level.getEntitiesOfClass(Animal.class, area,
                m -> m.isAlive() && !m.isRemoved());

        // With no animals nearby the method returns before touching activeStarings, so any earlier
        // stare keeps running.
        if (nearbyMobs.isEmpty()) return;

        // Make them all face the player and stop moving
        for (Animal mob : nearbyMobs) {
            double dx = player.getX() - mob.getX();
            double dz = player.getZ() - mob.getZ();
            float lookYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            mob.setYRot(lookYaw);
            mob.setYHeadRot(lookYaw);
            mob.yBodyRot = lookYaw;
            // Stopping navigation halts the current path. tick repeats the turn and the stop on
            // every tick until STARING_DURATION passes.
            mob.getNavigation().stop();
        }

        // put replaces any earlier group, so animals from a previous stare are no longer
        // re-turned.
        activeStarings.put(player.getUUID(),
                new StaringEntry(nearbyMobs, level.getServer().getTickCount()));

        CalsavanMod.LOGGER.debug("[Calsavan] {} mobs now staring at {}",
                nearbyMobs.size(), player.getName().getString());
    }

    // ── Event 7: Sign rewrite ─────────────────────────────────────────────

    private static void signRewrite(ServerPlayer player, ServerLevel level,
                                     RandomSource rng) {
        // Find nearby signs and rewrite their text
        BlockPos centre = player.blockPosition();
        // The scan stops as soon as three signs are collected. It runs from the most negative x,
        // then y, then z, so the chosen signs are the first ones in that order, not the nearest.
        List<SignRewriteEntry> rewrites = new ArrayList<>();

        for (int dx = -HORIZONTAL_RANGE; dx <= HORIZONTAL_RANGE && rewrites.size() < 3; ++dx) {
            for (int dy = -VERTICAL_RANGE; dy <= VERTICAL_RANGE && rewrites.size() < 3; ++dy) {
                for (int dz = -HORIZONTAL_RANGE; dz <= HORIZONTAL_RANGE && rewrites.size() < 3; ++dz) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    // In the worst case this checks the block entity at all 2023 positions of the
                    // box.
                    if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
                        // Store original text
                        SignText original = sign.getFrontText();

                        // Rewrite the front with a creepy message
                        String msg = REWRITE_MESSAGES[rng.nextInt(REWRITE_MESSAGES.length)];
                        // The chain builds the new text from original, and original is kept as the
                        // value put back later.
                        SignText newFront = original
                                .setMessage(0, Component.empty())
                                .setMessage(1, Component.literal(msg).withStyle(ChatFormatting.DARK_RED))
                                .setMessage(2, Component.empty())
                                .setMessage(3, Component.empty());
                        sign.setText(newFront, true);
                        sign.setChanged();

                        // Send block update so the change is visible instantly
                        var state = level.getBlockState(pos);
                        level.sendBlockUpdated(pos, state, state, 3);

                        // Each sign gets its own entry and start tick, so tick restores each one
                        // independently.
                        rewrites.add(new SignRewriteEntry(level, pos, original, level.getServer().getTickCount()));
                    }
                }
            }
        }

        // Entries are appended to any list the player already has, so earlier rewrites keep their
        // own timers.
        if (!rewrites.isEmpty()) {
            activeSignRewrites.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                    .addAll(rewrites);
            CalsavanMod.LOGGER.debug("[Calsavan] Rewrote {} signs near {}",
                    rewrites.size(), player.getName().getString());
        }
    }

    // ── Coordinate helper ──────────────────────────────────────────────────

    /** Random position in range, at least 3 blocks (horizontal Manhattan) from the centre. */
    private static BlockPos randomOffset(BlockPos centre, RandomSource rng) {
        // Picks dx and dz in -8..8 and dy in -3..3, retrying while the horizontal Manhattan
        // distance is under 3. For example, (1, 1) sums to 2 and is redrawn, while (2, 1) is kept.
        // Only 13 of the 289 (dx, dz) pairs are rejected, so the loop nearly always ends on its
        // first draw.
        int dx;
        int dy;
        int dz;
        do {
            dx = rng.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
            dy = rng.nextInt(VERTICAL_RANGE * 2 + 1) - VERTICAL_RANGE;
            dz = rng.nextInt(HORIZONTAL_RANGE * 2 + 1) - HORIZONTAL_RANGE;
        } while (Math.abs(dx) + Math.abs(dz) < 3);
        return centre.offset(dx, dy, dz);
    }

    // ── Tick maintenance ───────────────────────────────────────────────────

    /**
     * Per-tick maintenance for persistent psychological effects.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        // While disabled nothing expires, but entries keep their spawn ticks and are handled on
        // the first enabled tick.
        if (!Config.psychologicalEventsEnabled) return;

        UUID id = player.getUUID();
        // This is the same server counter used at spawn time, so every age below is in server
        // ticks.
        long currentTick = level.getServer().getTickCount();

        // ── Remove expired armor stands ──────────────────────────────────
        List<StandEntry> stands = activeStands.get(id);
        if (stands != null && !stands.isEmpty()) {
            Iterator<StandEntry> it = stands.iterator();
            while (it.hasNext()) {
                StandEntry entry = it.next();
                // Stands removed some other way are dropped quietly, with no smoke.
                if (entry.stand.isRemoved()) {
                    it.remove();
                    continue;
                }
                long age = currentTick - entry.spawnTick;
                if (age > STAND_LIFETIME) {
                    // Smoke puff and despawn
                    level.sendParticles(ParticleTypes.LARGE_SMOKE,
                            entry.stand.getX(), entry.stand.getY() + 1.0, entry.stand.getZ(),
                            10, 0.3, 0.5, 0.3, 0.03);
                    entry.stand.discard();
                    it.remove();
                }
            }
            // Removing the empty list keeps the map from holding players with nothing active.
            if (stands.isEmpty()) activeStands.remove(id);
        }

        // ── Re-apply staring mobs ────────────────────────────────────────
        StaringEntry staring = activeStarings.get(id);
        if (staring != null) {
            long age = currentTick - staring.spawnTick;
            // Once expired, the entry is dropped and the animals are no longer forced to face the
            // player or stop.
            if (age > STARING_DURATION) {
                activeStarings.remove(id);
            } else {
                // Keep them facing the player
                for (Animal mob : staring.mobs) {
                    // Dead or removed animals stay in the list but are skipped, and the list is
                    // discarded at expiry.
                    if (mob.isAlive() && !mob.isRemoved()) {
                        double dx = player.getX() - mob.getX();
                        double dz = player.getZ() - mob.getZ();
                        float lookYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                        mob.setYRot(lookYaw);
                        mob.setYHeadRot(lookYaw);
                        mob.yBodyRot = lookYaw;
                        mob.getNavigation().stop();
                    }
                }
            }
        }

        // ── Expire rewritten signs ───────────────────────────────────────
        List<SignRewriteEntry> rewrites = activeSignRewrites.get(id);
        if (rewrites != null && !rewrites.isEmpty()) {
            Iterator<SignRewriteEntry> rit = rewrites.iterator();
            while (rit.hasNext()) {
                SignRewriteEntry entry = rit.next();
                // Restoration mirrors restoreSigns. If the sign is gone, the entry is still
                // dropped so it is not retried.
                if (currentTick - entry.spawnTick > SIGN_REWRITE_DURATION) {
                    if (level.getBlockEntity(entry.pos) instanceof SignBlockEntity sign) {
                        sign.setText(entry.originalFront, true);
                        sign.setChanged();
                        var state = level.getBlockState(entry.pos);
                        level.sendBlockUpdated(entry.pos, state, state, 3);
                    }
                    rit.remove();
                }
            }
            if (rewrites.isEmpty()) activeSignRewrites.remove(id);
        }

        // ── Persistent mob stare (at or below WP 65 or despair stage) ───────
        float wp = WillpowerManager.getWillpower(player);
        var storyStage = StoryProgressManager.getStage(player);
        // Either a willpower of 65 or less, or a story stage of DESPAIR or later, is enough to
        // start the stare.
        boolean shouldStare = wp <= PERSISTENT_STARE_WP_THRESHOLD
                || storyStage.isAtLeast(StoryStage.DESPAIR);

        if (shouldStare) {
            // Every 10 ticks, refresh the list of nearby mobs and set them
            // to look at the player
            if (currentTick % 10 == 0) {
                // Searches a box grown 16 blocks around the player, collecting both animals and
                // villagers as PathfinderMob.
                AABB stareArea = player.getBoundingBox().inflate(PERSISTENT_STARE_RADIUS);
                List<PathfinderMob> mobs = new ArrayList<>();
                mobs.addAll(level.getEntitiesOfClass(Animal.class, stareArea,
                        m -> m.isAlive() && !m.isRemoved()));
                mobs.addAll(level.getEntitiesOfClass(AbstractVillager.class, stareArea,
                        m -> m.isAlive() && !m.isRemoved()));
                // Each rebuild replaces the old list, so mobs that leave the box are no longer
                // turned after the next refresh.
                persistentStarings.put(id, mobs);
            }

            // Apply stare every tick to tracked mobs
            List<PathfinderMob> stares = persistentStarings.get(id);
            // Between the condition first holding and the first refresh there is no list yet,
            // hence the null check.
            if (stares != null) {
                for (PathfinderMob mob : stares) {
                    if (mob.isAlive() && !mob.isRemoved()) {
                        double dx = player.getX() - mob.getX();
                        double dz = player.getZ() - mob.getZ();
                        float lookYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                        mob.setYRot(lookYaw);
                        mob.setYHeadRot(lookYaw);
                        mob.yBodyRot = lookYaw;
                        mob.getNavigation().stop();
                    }
                }
            }
        } else {
            // Remove persistent staring when the condition no longer holds
            persistentStarings.remove(id);
        }
    }

    /** Removes all stands and tracking for a player. */
    public static void cleanUp(UUID playerId) {
        // Runs for a single player. Remove returns the list, so the map is already cleared before
        // the stands are discarded.
        List<StandEntry> stands = activeStands.remove(playerId);
        if (stands != null) {
            for (StandEntry entry : stands) {
                if (!entry.stand.isRemoved()) entry.stand.discard();
            }
        }
        activeStarings.remove(playerId);
        // remove returns null when the player has no rewrites, and restoreSigns accepts that.
        restoreSigns(activeSignRewrites.remove(playerId));
        persistentStarings.remove(playerId);
    }

    /** Puts the original text back on the given rewritten signs. */
    private static void restoreSigns(List<SignRewriteEntry> rewrites) {
        // A null list arrives when a map had no entry for the player.
        if (rewrites == null) return;
        for (SignRewriteEntry entry : rewrites) {
            // Uses the level stored with the entry, so it works without a player. Signs that were
            // broken meanwhile are skipped.
            if (entry.level.getBlockEntity(entry.pos) instanceof SignBlockEntity sign) {
                sign.setText(entry.originalFront, true);
                sign.setChanged();
                var state = entry.level.getBlockState(entry.pos);
                entry.level.sendBlockUpdated(entry.pos, state, state, 3);
            }
        }
    }

    /** Clears all state. */
    public static void clearAll() {
        // Discards every tracked stand for every player. Stands already removed elsewhere are left
        // alone.
        activeStands.values().forEach(list -> list.forEach(e -> {
            if (!e.stand.isRemoved()) e.stand.discard();
        }));
        activeStands.clear();
        activeStarings.clear();
        // Signs are restored before the map is cleared, because clearing first would lose the
        // stored original text.
        activeSignRewrites.values().forEach(PsychologicalHorrorEvents::restoreSigns);
        activeSignRewrites.clear();
        persistentStarings.clear();
    }
}
