/*
 * Declares the mod's tunable horror settings in a NeoForge ModConfigSpec, grouped into nested
 * sections, and mirrors each value into a public static field that the rest of the mod reads
 * directly. Static initializers run from top to bottom. Each section is opened with push, its
 * options are defined with a default and an allowed range, and the section is closed with pop.
 * SPEC is built once every option exists. When the mod event bus delivers a ModConfigEvent, onLoad
 * copies every spec value into its cached field, turning seconds and minutes into game ticks at 20
 * ticks per second.
 */
package com.calsavan;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All tunable horror parameters.
 */
@EventBusSubscriber(modid = "calsavan", bus = EventBusSubscriber.Bus.MOD)
public class Config {
    /**
     * One builder is shared by the whole class. Every push, define and pop below changes its state
     * in declaration order, so moving a field line also moves that option into whichever section
     * happens to be open at the new position.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // --- Events ---
    private static final ModConfigSpec.Builder PUSH_EVENTS = BUILDER.comment("Timing for random horror events").push("events");
    /**
     * defineInRange records the default and the inclusive bounds, and a value outside 5 to 600
     * fails the spec's range check. onLoad multiplies the value by 20, so the default of 60
     * seconds becomes 1200 ticks in eventMinDelayTicks.
     */
    private static final ModConfigSpec.IntValue EVENT_MIN_DELAY = BUILDER.comment("Minimum delay between horror events (seconds)").defineInRange("minDelay", 60, 5, 600);
    /**
     * The default of 180 seconds becomes 3600 ticks in onLoad. The upper bound of 600 seconds caps
     * the cached value at 12000 ticks.
     */
    private static final ModConfigSpec.IntValue EVENT_MAX_DELAY = BUILDER.comment("Maximum delay between horror events (seconds)").defineInRange("maxDelay", 180, 10, 600);
    /**
     * Stored in ticks as eventPostCooldownTicks, so the default of 20 seconds becomes 400 ticks.
     * The allowed range of 5 to 300 seconds maps to 100 to 6000 ticks.
     */
    private static final ModConfigSpec.IntValue EVENT_POST_COOLDOWN = BUILDER
            .comment("Minimum gap between major horror events (seconds). Prevents back-to-back event spam at low willpower.")
            .defineInRange("postEventCooldown", 20, 5, 300);
    /**
     * The value is already a tick count, so onLoad copies it without the ×20 scaling used for the
     * delays above. The allowed range is 1 to 20, with 4 as the default.
     */
    private static final ModConfigSpec.IntValue EVENT_DECREMENT_CAP = BUILDER
            .comment("Maximum ticks the event timer can be reduced per game tick from stacking modifiers (hunger + depth + willpower + The Dark etc). Lower = less frequent events under extreme conditions.")
            .defineInRange("eventDecrementCap", 4, 1, 20);
    /**
     * This field holds the builder only so that the pop call runs as a static initializer at this
     * exact point. That closes the events section before the willpower section opens, and every
     * POP_ field below does the same job for its section.
     */
    private static final ModConfigSpec.Builder POP_EVENTS   = BUILDER.pop();

    // --- Willpower ---
    private static final ModConfigSpec.Builder PUSH_WP = BUILDER.comment("Willpower drain / restore rates and behaviour").push("willpower");
    /**
     * The willpower options use bounds such as 0 to 100 here, which treat willpower as a 0 to 100
     * scale. onLoad narrows this double to the float willpowerDefault.
     */
    private static final ModConfigSpec.DoubleValue WILLPOWER_DEFAULT        = BUILDER.comment("Starting willpower for new players").defineInRange("default", 90.0, 0.0, 100.0);
    /**
     * Each drain and restore option in this section is a per-second or one-off amount held as a
     * double in the spec. onLoad casts each one to float without changing its unit.
     */
    private static final ModConfigSpec.DoubleValue WILLPOWER_DARKNESS_DRAIN = BUILDER.comment("Max drain per second in complete darkness").defineInRange("drainDarkness", 0.2, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_EVENT_DRAIN    = BUILDER.comment("Instant drain when a horror event fires").defineInRange("drainEvent", 2.0, 0.0, 50.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_NIGHT_DRAIN    = BUILDER.comment("Drain per second on the surface at night").defineInRange("drainNight", 0.03, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_BLOOD_MOON_DRAIN = BUILDER.comment("Drain per second during The Dark").defineInRange("drainBloodMoon", 0.2, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_NETHER_DRAIN   = BUILDER.comment("Passive drain per second while in the Nether").defineInRange("drainNether", 0.12, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_END_DRAIN      = BUILDER.comment("Passive drain per second while in the End").defineInRange("drainEnd", 0.20, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_SUNLIGHT_RESTORE = BUILDER.comment("Restore per second in direct sunlight").defineInRange("restoreSunlight", 0.05, 0.0, 5.0);
    /**
     * This is a one-off amount rather than a per-second rate, which is why its upper bound is 100
     * while the per-second rates above stop at 5.
     */
    private static final ModConfigSpec.DoubleValue WILLPOWER_SLEEP_RESTORE  = BUILDER.comment("Restored on sleeping through the night").defineInRange("restoreSleep", 15.0, 0.0, 100.0);
    private static final ModConfigSpec.DoubleValue WILLPOWER_EAT_RESTORE    = BUILDER.comment("Restored on eating any food").defineInRange("restoreEat", 1.0, 0.0, 50.0);
    /**
     * define on a boolean takes no range. The default true is what the spec writes for a missing
     * entry, and onLoad copies it into willpowerHighBuffs.
     */
    private static final ModConfigSpec.BooleanValue WILLPOWER_HIGH_BUFFS    = BUILDER.comment("Give passive Luck + Speed when willpower is 80+").define("highBuffs", true);
    private static final ModConfigSpec.Builder POP_WP = BUILDER.pop();

    // --- Blood Moon ---
    private static final ModConfigSpec.Builder PUSH_BM = BUILDER.comment("The Dark night settings").push("bloodMoon");
    /**
     * This is a probability from 0.0 to 1.0, narrowed to float as darkChance. The story-stage gate
     * described in the option text is not applied in this class.
     */
    private static final ModConfigSpec.DoubleValue DARK_CHANCE              = BUILDER.comment("Chance for The Dark each night (0.0-1.0). Story-gated: only rolls at DEFIANCE stage or beyond.").defineInRange("chance", 0.2, 0.0, 1.0);
    /**
     * The two boolean switches in this section go straight to darkDoubleXP and darkBonusLoot with
     * no conversion.
     */
    private static final ModConfigSpec.BooleanValue DARK_DOUBLE_XP          = BUILDER.comment("Double XP drops during The Dark").define("doubleXP", true);
    private static final ModConfigSpec.BooleanValue DARK_BONUS_LOOT         = BUILDER.comment("Bonus rare loot drops during The Dark").define("bonusLoot", true);
    /**
     * Distances in blocks are copied raw by onLoad through get(), which hands back a boxed Integer
     * that is unboxed on assignment. The allowed range is 8 to 64, while the paired maximum allows
     * 8 to 96.
     */
    private static final ModConfigSpec.IntValue DARK_STALKER_SPAWN_MIN      = BUILDER.comment("Minimum spawn distance (blocks) for The Dark stalker").defineInRange("darkStalkerSpawnMin", 20, 8, 64);
    private static final ModConfigSpec.IntValue DARK_STALKER_SPAWN_MAX      = BUILDER.comment("Maximum spawn distance (blocks) for The Dark stalker").defineInRange("darkStalkerSpawnMax", 32, 8, 96);
    /**
     * This speed multiplier is narrowed to float as darkStalkerSpeed. The range is 0.5 to 5.0.
     */
    private static final ModConfigSpec.DoubleValue DARK_STALKER_SPEED       = BUILDER.comment("Speed multiplier for The Dark stalker (1.0 = normal ambient speed)").defineInRange("darkStalkerSpeed", 1.75, 0.5, 5.0);
    /**
     * Unlike most second-based options, onLoad does not multiply this by 20, so darkWarningSecs
     * still holds seconds, 20 by default.
     */
    private static final ModConfigSpec.IntValue DARK_WARNING_SECONDS        = BUILDER.comment("Seconds of warning before The Dark begins (countdown timer)").defineInRange("darkWarningSecs", 20, 5, 120);
    private static final ModConfigSpec.Builder POP_BM = BUILDER.pop();

    // --- Shadow Maze ---
    private static final ModConfigSpec.Builder PUSH_MAZE = BUILDER.comment("Shadow Maze - the final trial when willpower hits 0").push("shadowMaze");
    /**
     * onLoad converts this to ticks, so the default of 240 seconds becomes 4800 in mazeTimerTicks.
     * The bounds of 30 to 600 seconds give 600 to 12000 ticks.
     */
    private static final ModConfigSpec.IntValue MAZE_TIMER             = BUILDER.comment("Seconds to find the escape button before the stalker kills you").defineInRange("timer", 240, 30, 600);
    /**
     * This is a cell count and is copied without conversion. The allowed range is 7 to 31, and the
     * default is 15.
     */
    private static final ModConfigSpec.IntValue MAZE_GRID_SIZE         = BUILDER.comment("Maze grid size in cells (NxN). Bigger = harder to navigate").defineInRange("gridSize", 15, 7, 31);
    private static final ModConfigSpec.DoubleValue MAZE_ESCAPE_WP_RESTORE = BUILDER.comment("Willpower restored on escaping the maze").defineInRange("escapeWpRestore", 35.0, 0.0, 100.0);
    /**
     * These are a buff switch and a duration in seconds. onLoad turns the default duration of 60
     * seconds into 1200 ticks in shadowEscapeBuffDurationTicks.
     */
    private static final ModConfigSpec.BooleanValue SHADOW_ESCAPE_BUFFS = BUILDER.comment("Grant temporary Resistance + Strength + Regen after maze escape").define("escapeBuffs", true);
    private static final ModConfigSpec.IntValue SHADOW_ESCAPE_BUFF_DURATION = BUILDER.comment("Duration of escape buffs (seconds)").defineInRange("escapeBuffDuration", 60, 5, 600);
    /**
     * This is a willpower value on the same 0 to 100 scale as the other willpower options,
     * narrowed to float as mazePullThreshold.
     */
    private static final ModConfigSpec.DoubleValue MAZE_PULL_THRESHOLD  = BUILDER.comment("Willpower threshold below which the Shadow begins pulling the player into the maze (0–100)").defineInRange("pullThreshold", 40.0, 0.0, 100.0);
    private static final ModConfigSpec.Builder POP_MAZE = BUILDER.pop();

    // --- Nether Maze ---
    private static final ModConfigSpec.Builder PUSH_NETHER_MAZE = BUILDER.comment("Nether Maze - soul-collecting trial for players in the Nether").push("netherMaze");
    /**
     * Keys such as timer, gridSize, escapeWpRestore, escapeBuffs, escapeBuffDuration and
     * pullThreshold repeat across the maze sections. They do not clash because each is defined
     * inside a different pushed section, which gives it a different full path, for example
     * shadowMaze.timer and netherMaze.timer. The default of 300 seconds becomes 6000 ticks.
     */
    private static final ModConfigSpec.IntValue NETHER_MAZE_TIMER              = BUILDER.comment("Seconds to collect all soul fragments and escape").defineInRange("timer", 300, 30, 600);
    private static final ModConfigSpec.IntValue NETHER_MAZE_GRID_SIZE          = BUILDER.comment("Maze grid size in cells (NxN)").defineInRange("gridSize", 13, 7, 31);
    private static final ModConfigSpec.DoubleValue NETHER_MAZE_ESCAPE_WP_RESTORE = BUILDER.comment("Willpower restored on escaping the nether maze").defineInRange("escapeWpRestore", 30.0, 0.0, 100.0);
    /**
     * This is a plain count of fragments, copied raw. The allowed range is 1 to 10.
     */
    private static final ModConfigSpec.IntValue NETHER_MAZE_FRAGMENTS          = BUILDER.comment("Number of soul sand fragments required to light the altar").defineInRange("fragmentsRequired", 4, 1, 10);
    /**
     * This value and the kill range below stay doubles in their cached fields rather than being
     * narrowed to float.
     */
    private static final ModConfigSpec.DoubleValue NETHER_MAZE_SOUL_EATER_SPEED = BUILDER.comment("Soul Eater movement speed (player walk ≈ 1.0, sprint ≈ 1.3)").defineInRange("soulEaterSpeed", 0.55, 0.1, 3.0);
    private static final ModConfigSpec.DoubleValue NETHER_MAZE_SOUL_EATER_KILL_RANGE = BUILDER.comment("How close the Soul Eater must be to steal/attack (blocks)").defineInRange("soulEaterKillRange", 1.5, 1.0, 8.0);
    /**
     * This option is already measured in ticks, so onLoad copies it without scaling. The default
     * of 60 ticks equals 3 seconds at 20 ticks per second.
     */
    private static final ModConfigSpec.IntValue NETHER_MAZE_SOUL_EATER_COOLDOWN = BUILDER.comment("Ticks between Soul Eater attacks").defineInRange("soulEaterCooldown", 60, 10, 200);
    private static final ModConfigSpec.BooleanValue NETHER_MAZE_ESCAPE_BUFFS    = BUILDER.comment("Grant temporary Fire Resistance + Damage Resistance + Regen after nether maze escape").define("escapeBuffs", true);
    /**
     * The default duration of 60 seconds becomes 1200 ticks in netherMazeEscapeBuffDurationTicks.
     */
    private static final ModConfigSpec.IntValue NETHER_MAZE_ESCAPE_BUFF_DURATION = BUILDER.comment("Duration of nether maze escape buffs (seconds)").defineInRange("escapeBuffDuration", 60, 5, 600);
    private static final ModConfigSpec.DoubleValue NETHER_MAZE_PULL_THRESHOLD  = BUILDER.comment("Willpower threshold below which the Nether begins pulling the player into the maze (0–100)").defineInRange("pullThreshold", 40.0, 0.0, 100.0);
    /**
     * onLoad converts this to ticks, so 25 seconds becomes 500 in netherMazeRollIntervalTicks. The
     * bounds of 5 to 120 seconds give 100 to 2400 ticks.
     */
    private static final ModConfigSpec.IntValue NETHER_MAZE_ROLL_INTERVAL      = BUILDER.comment("Seconds between nether maze pull rolls").defineInRange("rollInterval", 25, 5, 120);
    private static final ModConfigSpec.Builder POP_NETHER_MAZE = BUILDER.pop();

    // --- End Maze ---
    private static final ModConfigSpec.Builder PUSH_END_MAZE = BUILDER.comment("End Maze - The Glass Prison trial for players in the End").push("endMaze");
    /**
     * The default of 360 seconds becomes 7200 ticks in endMazeTimerTicks, which is the longest
     * default among the three maze timers.
     */
    private static final ModConfigSpec.IntValue END_MAZE_TIMER                 = BUILDER.comment("Seconds to silence all beacons and escape").defineInRange("timer", 360, 30, 600);
    private static final ModConfigSpec.IntValue END_MAZE_GRID_SIZE             = BUILDER.comment("Maze grid size in cells (NxN)").defineInRange("gridSize", 11, 7, 31);
    private static final ModConfigSpec.DoubleValue END_MAZE_ESCAPE_WP_RESTORE  = BUILDER.comment("Willpower restored on escaping the end maze").defineInRange("escapeWpRestore", 35.0, 0.0, 100.0);
    /**
     * This is a plain count, copied raw into endMazeBeaconsRequired. The allowed range is 1 to 10.
     */
    private static final ModConfigSpec.IntValue END_MAZE_BEACONS_REQUIRED      = BUILDER.comment("Number of end rod beacons to silence to activate exit").defineInRange("beaconsRequired", 5, 1, 10);
    /**
     * This option is measured in ticks, so onLoad copies it raw. The default of 80 ticks equals 4
     * seconds, and the bounds of 20 to 200 ticks equal 1 to 10 seconds.
     */
    private static final ModConfigSpec.IntValue END_MAZE_HOLLOW_BLINK_INTERVAL = BUILDER.comment("Ticks between The Hollow's blink teleports (lower = faster)").defineInRange("hollowBlinkInterval", 80, 20, 200);
    /**
     * This distance and the kill range below stay doubles in their cached fields.
     */
    private static final ModConfigSpec.DoubleValue END_MAZE_HOLLOW_BLINK_DISTANCE = BUILDER.comment("Blocks The Hollow moves per blink teleport").defineInRange("hollowBlinkDistance", 4.0, 1.0, 12.0);
    private static final ModConfigSpec.DoubleValue END_MAZE_HOLLOW_KILL_RANGE  = BUILDER.comment("How close The Hollow must be to attack (blocks)").defineInRange("hollowKillRange", 2.0, 1.0, 8.0);
    /**
     * This cooldown is also measured in ticks and is copied without the ×20 scaling.
     */
    private static final ModConfigSpec.IntValue END_MAZE_HOLLOW_COOLDOWN       = BUILDER.comment("Ticks between The Hollow's attacks").defineInRange("hollowCooldown", 80, 10, 200);
    private static final ModConfigSpec.BooleanValue END_MAZE_ESCAPE_BUFFS      = BUILDER.comment("Grant temporary Slow Falling + Damage Resistance + Regen after end maze escape").define("escapeBuffs", true);
    private static final ModConfigSpec.IntValue END_MAZE_ESCAPE_BUFF_DURATION   = BUILDER.comment("Duration of end maze escape buffs (seconds)").defineInRange("escapeBuffDuration", 60, 5, 600);
    /**
     * This is a willpower value from 0 to 100, narrowed to float. Its default of 35 sits lower
     * than the 40 used by the other two maze sections.
     */
    private static final ModConfigSpec.DoubleValue END_MAZE_PULL_THRESHOLD      = BUILDER.comment("Willpower threshold below which the End pulls the player into the maze (0–100)").defineInRange("pullThreshold", 35.0, 0.0, 100.0);
    /**
     * The default of 30 seconds becomes 600 ticks in endMazeRollIntervalTicks.
     */
    private static final ModConfigSpec.IntValue END_MAZE_ROLL_INTERVAL          = BUILDER.comment("Seconds between end maze pull rolls").defineInRange("rollInterval", 30, 5, 120);
    private static final ModConfigSpec.Builder POP_END_MAZE = BUILDER.pop();

    // --- Stalker ---
    private static final ModConfigSpec.Builder PUSH_STALKER = BUILDER.comment("The Stalker entity - appears in the maze and ambient world").push("stalker");
    /**
     * This range and the stalk speed below stay doubles in their cached fields.
     */
    private static final ModConfigSpec.DoubleValue STALKER_KILL_RANGE            = BUILDER.comment("How close the stalker must be to kill in the maze (blocks)").defineInRange("killRange", 2.5, 1.0, 8.0);
    private static final ModConfigSpec.DoubleValue STALKER_STALK_SPEED           = BUILDER.comment("Movement speed multiplier when stalking").defineInRange("stalkSpeed", 1.6, 0.1, 5.0);
    /**
     * The default of 120 seconds becomes 2400 ticks in stalkerAmbientCheckIntervalTicks. The
     * bounds of 10 to 600 seconds give 200 to 12000 ticks.
     */
    private static final ModConfigSpec.IntValue STALKER_AMBIENT_CHECK_INTERVAL   = BUILDER.comment("Seconds between ambient stalker spawn checks per player").defineInRange("ambientCheckInterval", 120, 10, 600);
    /**
     * According to the option text, this is the ceiling, and each tier uses its own fraction of
     * it. At the default of 0.25, the three tiers work out as follows: 0.25 × 0.33 ≈ 0.083 at
     * Uneasy, 0.25 × 0.66 = 0.165 at Paranoid and 0.25 × 1.0 = 0.25 at Broken. This class only
     * caches the numbers and does not do the multiplication.
     */
    private static final ModConfigSpec.DoubleValue STALKER_AMBIENT_SPAWN_CHANCE  = BUILDER.comment("Max chance per check to spawn an ambient stalker (0.0-1.0). This is the ceiling at Broken tier; lower tiers use the scale values below. Calm = never.").defineInRange("ambientSpawnChance", 0.25, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue STALKER_TIER_SCALE_UNEASY     = BUILDER.comment("Fraction of max spawn chance used at Uneasy tier (0.0-1.0)").defineInRange("tierScaleUneasy", 0.33, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue STALKER_TIER_SCALE_PARANOID   = BUILDER.comment("Fraction of max spawn chance used at Paranoid tier (0.0-1.0)").defineInRange("tierScaleParanoid", 0.66, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue STALKER_TIER_SCALE_BROKEN     = BUILDER.comment("Fraction of max spawn chance used at Broken tier (0.0-1.0)").defineInRange("tierScaleBroken", 1.0, 0.0, 1.0);
    /**
     * This is a light level from 0 to 15, copied raw into stalkerAmbientMaxLight.
     */
    private static final ModConfigSpec.IntValue STALKER_AMBIENT_MAX_LIGHT        = BUILDER.comment("Maximum light level at spawn position for ambient stalkers").defineInRange("ambientMaxLight", 5, 0, 15);
    private static final ModConfigSpec.DoubleValue STALKER_AMBIENT_WP_DRAIN      = BUILDER.comment("Willpower drained when an ambient stalker scares you").defineInRange("ambientWpDrain", 5.0, 0.0, 50.0);
    /**
     * The default lifetime of 30 seconds becomes 600 ticks in stalkerAmbientLifetimeTicks.
     */
    private static final ModConfigSpec.IntValue STALKER_AMBIENT_LIFETIME         = BUILDER.comment("Max lifetime of an ambient stalker before auto-despawn (seconds)").defineInRange("ambientLifetime", 30, 5, 120);
    /**
     * The default of 3 seconds becomes 60 ticks in stalkerAmbientStareDespawnTicks. The allowed
     * range is 1 to 30 seconds.
     */
    private static final ModConfigSpec.IntValue STALKER_AMBIENT_STARE_DESPAWN    = BUILDER.comment("Seconds of continuous staring before an ambient stalker vanishes").defineInRange("ambientStareDespawn", 3, 1, 30);
    private static final ModConfigSpec.Builder POP_STALKER = BUILDER.pop();

    // --- Witness ---
    private static final ModConfigSpec.Builder PUSH_WITNESS = BUILDER.comment("The Witness - silent observer entity").push("witness");
    /**
     * The default of 300 seconds becomes 6000 ticks. The bounds of 30 to 1800 seconds give 600 to
     * 36000 ticks.
     */
    private static final ModConfigSpec.IntValue WITNESS_SPAWN_COOLDOWN         = BUILDER.comment("Seconds between Witness spawns at normal WP (WP >= 25)").defineInRange("spawnCooldown", 300, 30, 1800);
    /**
     * The default of 150 seconds becomes 3000 ticks in witnessSpawnCooldownParanoidTicks. The
     * bounds of 15 to 900 seconds are half of those for the normal cooldown.
     */
    private static final ModConfigSpec.IntValue WITNESS_SPAWN_COOLDOWN_PARANOID = BUILDER.comment("Seconds between Witness spawns at paranoid WP (WP < 25)").defineInRange("spawnCooldownParanoid", 150, 15, 900);
    private static final ModConfigSpec.Builder POP_WITNESS = BUILDER.pop();

    // --- Pale Man ---
    private static final ModConfigSpec.Builder PUSH_PALE_MAN = BUILDER.comment("The Pale Man - spawned by wearing gold armor or carrying gold").push("paleMan");
    /**
     * These four options are in minutes, and onLoad multiplies each one by 60 and then by 20. The
     * default of 10 minutes therefore becomes 12000 ticks, and the largest allowed value of 180
     * minutes becomes 216000 ticks, which fits easily in an int.
     */
    private static final ModConfigSpec.IntValue PALE_MAN_GOLDIMINION_COOLDOWN_MIN = BUILDER.comment("Minimum minutes between Pale Man spawns for a full Goldiminion set").defineInRange("goldiminioMinMinutes", 10, 1, 120);
    private static final ModConfigSpec.IntValue PALE_MAN_GOLDIMINION_COOLDOWN_MAX = BUILDER.comment("Maximum minutes between Pale Man spawns for a full Goldiminion set").defineInRange("goldiminioMaxMinutes", 15, 1, 180);
    /**
     * The default of 7 minutes becomes 8400 ticks, and the paired maximum of 10 minutes becomes
     * 12000 ticks.
     */
    private static final ModConfigSpec.IntValue PALE_MAN_GOLDIMITE_COOLDOWN_MIN  = BUILDER.comment("Minimum minutes between Pale Man spawns for a full Goldimite set (more intense)").defineInRange("goldimiteMinMinutes", 7, 1, 120);
    private static final ModConfigSpec.IntValue PALE_MAN_GOLDIMITE_COOLDOWN_MAX  = BUILDER.comment("Maximum minutes between Pale Man spawns for a full Goldimite set (more intense)").defineInRange("goldimiteMaxMinutes", 10, 1, 180);
    /**
     * The value is kept as the raw N, with no conversion. By the option text, a 1-in-240 roll each
     * second averages one hit every 240 seconds, which is about 4 minutes.
     */
    private static final ModConfigSpec.IntValue PALE_MAN_CARRY_CHANCE            = BUILDER.comment("1-in-N chance per second of a spawn when carrying gold (higher = rarer). Default 240 ≈ once every ~4 min average").defineInRange("carryChance", 240, 10, 3600);
    /**
     * The default of 180 seconds becomes 3600 ticks in paleManCarryCooldownTicks.
     */
    private static final ModConfigSpec.IntValue PALE_MAN_CARRY_COOLDOWN          = BUILDER.comment("Minimum seconds between gold-carry triggered spawns").defineInRange("carryCooldownSeconds", 180, 30, 1800);
    private static final ModConfigSpec.Builder POP_PALE_MAN = BUILDER.pop();

    // --- Food ---
    private static final ModConfigSpec.Builder PUSH_FOOD = BUILDER.comment("Willpower effects from eating different food types").push("food");
    /**
     * The three food amounts are one-off willpower changes in the range 0 to 50, each narrowed to
     * float by onLoad.
     */
    private static final ModConfigSpec.DoubleValue COOKED_FOOD_WILLPOWER  = BUILDER.comment("Willpower restored from eating cooked food").defineInRange("cookedRestore", 3.0, 0.0, 50.0);
    private static final ModConfigSpec.DoubleValue RAW_FOOD_DRAIN         = BUILDER.comment("Willpower drained from eating raw food").defineInRange("rawDrain", 3.0, 0.0, 50.0);
    private static final ModConfigSpec.DoubleValue POISON_FOOD_DRAIN      = BUILDER.comment("Willpower drained from eating poisonous food").defineInRange("poisonDrain", 5.0, 0.0, 50.0);
    private static final ModConfigSpec.Builder POP_FOOD = BUILDER.pop();

    // --- Ambient ---
    private static final ModConfigSpec.Builder PUSH_AMBIENT = BUILDER.comment("Random ambient horror sounds and effects").push("ambient");
    /**
     * The default of 45 seconds becomes 900 ticks. The lower bound is 1 here, while the maximum
     * below has a lower bound of 2.
     */
    private static final ModConfigSpec.IntValue AMBIENT_MIN_INTERVAL = BUILDER.comment("Minimum seconds between ambient horror effects").defineInRange("minInterval", 45, 1, 300);
    /**
     * The default of 120 seconds becomes 2400 ticks in ambientMaxIntervalTicks.
     */
    private static final ModConfigSpec.IntValue AMBIENT_MAX_INTERVAL = BUILDER.comment("Maximum seconds between ambient horror effects").defineInRange("maxInterval", 120, 2, 600);
    private static final ModConfigSpec.Builder POP_AMBIENT = BUILDER.pop();

    // --- Equipment ---
    private static final ModConfigSpec.Builder PUSH_EQUIP = BUILDER.comment("Golden armor, Amulets, starter kit").push("equipment");
    /**
     * According to the option text, these are rates per piece. For example, four golden pieces at
     * 0.06 each add up to 0.24 willpower per second.
     */
    private static final ModConfigSpec.DoubleValue GOLDEN_ARMOR_REGEN_PER_PIECE    = BUILDER.comment("Willpower restored per second per golden armor piece worn").defineInRange("goldenArmorRegenPerPiece", 0.06, 0.0, 2.0);
    private static final ModConfigSpec.DoubleValue GOLDIMINION_ARMOR_REGEN_PER_PIECE = BUILDER.comment("Willpower restored per second per Goldiminion armor piece worn").defineInRange("goldiminioArmorRegenPerPiece", 0.08, 0.0, 2.0);
    private static final ModConfigSpec.DoubleValue GOLDIMITE_ARMOR_REGEN_PER_PIECE  = BUILDER.comment("Willpower restored per second per Goldimite armor piece worn").defineInRange("goldimiteArmorRegenPerPiece", 0.13, 0.0, 2.0);
    /**
     * These are fractions from 0.0 to 1.0. By the option text, 0.20 takes a fifth off passive
     * drain, so a darkness drain of 0.2 per second would fall to 0.16.
     */
    private static final ModConfigSpec.DoubleValue IRON_WARD_DRAIN_REDUCTION      = BUILDER.comment("Fraction by which Iron Ward reduces passive WP drain (0.0 = no reduction, 0.25 = 25% less drain)").defineInRange("ironWardDrainReduction", 0.20, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue IRON_WARD_WP_RESTORE           = BUILDER.comment("Willpower restored per second while wearing the Iron Ward").defineInRange("ironWardWpRestore", 0.04, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue WAKING_AMULET_DRAIN_REDUCTION  = BUILDER.comment("Fraction by which Amulet of the Waking reduces passive WP drain").defineInRange("wakingAmuletDrainReduction", 0.40, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue WAKING_AMULET_WP_RESTORE       = BUILDER.comment("Willpower restored per second while wearing the Amulet of the Waking").defineInRange("wakingAmuletWpRestore", 0.08, 0.0, 5.0);
    /**
     * These are willpower floors on the 0 to 100 scale, narrowed to float: 20 by default for the
     * Waking amulet and 50 for the Soul-Bound amulet.
     */
    private static final ModConfigSpec.DoubleValue WAKING_AMULET_WP_FLOOR         = BUILDER.comment("WP will not drop below this value while wearing the Amulet of the Waking").defineInRange("wakingAmuletWpFloor", 20.0, 0.0, 100.0);
    private static final ModConfigSpec.DoubleValue SOUL_BOUND_DRAIN_REDUCTION     = BUILDER.comment("Fraction by which Soul-Bound Amulet reduces passive WP drain").defineInRange("soulBoundDrainReduction", 0.60, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue SOUL_BOUND_WP_RESTORE          = BUILDER.comment("Willpower restored per second while wearing the Soul-Bound Amulet").defineInRange("soulBoundWpRestore", 0.15, 0.0, 5.0);
    private static final ModConfigSpec.DoubleValue SOUL_BOUND_WP_FLOOR            = BUILDER.comment("WP will not drop below this value while wearing the Soul-Bound Amulet").defineInRange("soulBoundWpFloor", 50.0, 0.0, 100.0);
    /**
     * This boolean is copied raw into starterKitEnabled.
     */
    private static final ModConfigSpec.BooleanValue STARTER_KIT_ENABLED           = BUILDER.comment("Give players a starter kit (golden food + guide book) on first join").define("starterKit", true);
    private static final ModConfigSpec.Builder POP_EQUIP = BUILDER.pop();

    // --- Torch Corruption ---
    private static final ModConfigSpec.Builder PUSH_TORCH = BUILDER.comment("Placed torches can corrupt into soul/redstone torches or break").push("torchCorruption");
    /**
     * The key enabled appears again in the jumpscares section. The two entries stay separate as
     * torchCorruption.enabled and jumpscares.enabled.
     */
    private static final ModConfigSpec.BooleanValue TORCH_CORRUPTION_ENABLED  = BUILDER.comment("Enable torch corruption").define("enabled", true);
    /**
     * The default of 20 seconds becomes 400 ticks in torchCorruptionIntervalTicks.
     */
    private static final ModConfigSpec.IntValue TORCH_CORRUPTION_INTERVAL     = BUILDER.comment("Seconds between corruption checks per player").defineInRange("interval", 20, 5, 300);
    private static final ModConfigSpec.Builder POP_TORCH = BUILDER.pop();

    // --- Jumpscare ---
    private static final ModConfigSpec.Builder PUSH_JUMP = BUILDER.comment("Sudden in-your-face entities + sound blasts").push("jumpscares");
    private static final ModConfigSpec.BooleanValue JUMPSCARE_ENABLED         = BUILDER.comment("Enable jumpscares").define("enabled", true);
    /**
     * The default of 90 seconds becomes 1800 ticks in jumpscareCooldownTicks. The bounds of 10 to
     * 600 seconds give 200 to 12000 ticks.
     */
    private static final ModConfigSpec.IntValue JUMPSCARE_COOLDOWN            = BUILDER.comment("Minimum seconds between jumpscares per player. Jumpscares are story-gated to DEFIANCE+.").defineInRange("cooldown", 90, 10, 600);
    private static final ModConfigSpec.Builder POP_JUMP = BUILDER.pop();

    // --- Client Effects ---
    private static final ModConfigSpec.Builder PUSH_CLIENT = BUILDER.comment("Visual / audio horror effects on the client side").push("clientEffects");
    /**
     * Every option in this section is a boolean switch that onLoad copies into a field of the same
     * name with the Enabled suffix, without conversion.
     */
    private static final ModConfigSpec.BooleanValue CAMERA_SHAKE_ENABLED      = BUILDER.comment("Camera shake / tremor at low willpower").define("cameraShake", true);
    private static final ModConfigSpec.BooleanValue FOV_DISTORTION_ENABLED    = BUILDER.comment("FOV pulsing / distortion at low willpower").define("fovDistortion", true);
    private static final ModConfigSpec.BooleanValue MOVEMENT_SCRAMBLE_ENABLED = BUILDER.comment("Occasional stumbles at very low willpower").define("movementScramble", true);
    private static final ModConfigSpec.BooleanValue MUSIC_SILENCE_ENABLED     = BUILDER.comment("Eerie music silence at low willpower").define("musicSilence", true);
    private static final ModConfigSpec.BooleanValue WITHERED_HEARTS_ENABLED   = BUILDER.comment("Withered hearts when willpower is below 25").define("witheredHearts", true);
    private static final ModConfigSpec.BooleanValue SCREEN_VIGNETTE_ENABLED   = BUILDER.comment("Screen darkening vignette + red flashes at low willpower").define("screenVignette", true);
    private static final ModConfigSpec.BooleanValue NIGHTMARE_WAKEUPS_ENABLED = BUILDER.comment("Nightmare wake-ups when sleeping at low willpower").define("nightmareWakeups", true);
    private static final ModConfigSpec.BooleanValue MINING_WHISPERS_ENABLED   = BUILDER.comment("Whisper messages when mining underground at low willpower").define("miningWhispers", true);
    private static final ModConfigSpec.Builder POP_CLIENT = BUILDER.pop();

    // --- Feature Toggles ---
    private static final ModConfigSpec.Builder PUSH_TOGGLES = BUILDER.comment("Master on/off switches for major systems").push("toggles");
    /**
     * These master switches are booleans, each copied unchanged into its cached field by onLoad.
     */
    private static final ModConfigSpec.BooleanValue SURFACE_EVENTS_ENABLED    = BUILDER.comment("Surface horror events").define("surfaceEvents", true);
    private static final ModConfigSpec.BooleanValue CAVE_EVENTS_ENABLED       = BUILDER.comment("Cave horror events").define("caveEvents", true);
    private static final ModConfigSpec.BooleanValue DEEP_EVENTS_ENABLED       = BUILDER.comment("Deep horror events").define("deepEvents", true);
    private static final ModConfigSpec.BooleanValue PSYCHOLOGICAL_EVENTS_ENABLED = BUILDER.comment("Psychological horror events").define("psychologicalEvents", true);
    private static final ModConfigSpec.BooleanValue BLOOD_MOON_ENABLED        = BUILDER.comment("The Dark system").define("bloodMoon", true);
    private static final ModConfigSpec.BooleanValue SHADOW_HUNTER_ENABLED     = BUILDER.comment("Shadow Maze at zero willpower").define("shadowHunter", true);
    private static final ModConfigSpec.BooleanValue STALKER_MOBS_ENABLED      = BUILDER.comment("Ambient stalker spawns in the overworld").define("stalkerMobs", true);
    private static final ModConfigSpec.BooleanValue NETHER_EVENTS_ENABLED     = BUILDER.comment("Nether horror events + The Wailing").define("netherEvents", true);
    private static final ModConfigSpec.BooleanValue END_EVENTS_ENABLED        = BUILDER.comment("End horror events + The Void").define("endEvents", true);
    private static final ModConfigSpec.BooleanValue HUNGER_HORROR_ENABLED     = BUILDER.comment("Hunger-based horror events and kill sequence").define("hungerHorror", true);
    private static final ModConfigSpec.Builder POP_TOGGLES = BUILDER.pop();

    /**
     * build runs after every push, define and pop above because static initializers run in textual
     * order. An option must therefore be declared above this line to become part of SPEC. The
     * field is package-private, so only code in this package can reach it.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    // --- Cached fields (values in effect until the config loads) ---
    public static int eventMinDelayTicks = 1200;
    /**
     * Only onLoad in this class assigns these fields. Each call overwrites all of them from the
     * spec. Fields whose names end in Ticks hold game ticks, while the rest keep the units of
     * their options.
     */
    public static int eventMaxDelayTicks = 3600;
    public static int eventPostCooldownTicks = 400;
    public static int eventDecrementCap = 4;
    public static float willpowerDefault = 100.0F;
    public static float willpowerDrainDarkness = 0.2F, willpowerDrainEvent = 2.0F, willpowerDrainNight = 0.03F;
    public static float willpowerDrainBloodMoon = 0.2F, willpowerDrainNether = 0.12F, willpowerDrainEnd = 0.2F;
    public static float willpowerRestoreSunlight = 0.05F, willpowerRestoreSleep = 15.0F, willpowerRestoreEat = 1.0F;
    public static boolean willpowerHighBuffs = true;
    public static float darkChance = 0.2F;
    public static boolean darkDoubleXP = true, darkBonusLoot = true;
    public static int darkStalkerSpawnMin = 20, darkStalkerSpawnMax = 32, darkWarningSecs = 20;
    public static float darkStalkerSpeed = 1.75F;
    /**
     * This initializer equals 240 seconds × 20, the same figure onLoad derives from the timer
     * option's default.
     */
    public static int mazeTimerTicks = 4800, mazeGridSize = 15;
    public static float mazeEscapeWpRestore = 35.0F;
    public static boolean shadowEscapeBuffs = true;
    public static int shadowEscapeBuffDurationTicks = 1200;
    public static float mazePullThreshold = 40.0F;
    public static int netherMazeTimerTicks = 6000, netherMazeGridSize = 13;
    public static float netherMazeEscapeWpRestore = 30.0F;
    public static int netherMazeFragmentsRequired = 4;
    public static double netherMazeSoulEaterSpeed = 0.55, netherMazeSoulEaterKillRange = 1.5;
    public static int netherMazeSoulEaterCooldown = 60;
    public static boolean netherMazeEscapeBuffs = true;
    public static int netherMazeEscapeBuffDurationTicks = 1200;
    public static float netherMazePullThreshold = 40.0F;
    /**
     * 500 is 25 seconds × 20, and 600 on endMazeRollIntervalTicks is 30 × 20.
     */
    public static int netherMazeRollIntervalTicks = 500;
    public static int endMazeTimerTicks = 7200, endMazeGridSize = 11;
    public static float endMazeEscapeWpRestore = 35.0F;
    public static int endMazeBeaconsRequired = 5;
    public static int endMazeHollowBlinkInterval = 80, endMazeHollowCooldown = 80;
    public static double endMazeHollowBlinkDistance = 4.0, endMazeHollowKillRange = 2.0;
    public static boolean endMazeEscapeBuffs = true;
    public static int endMazeEscapeBuffDurationTicks = 1200;
    public static float endMazePullThreshold = 35.0F;
    public static int endMazeRollIntervalTicks = 600;
    public static double stalkerKillRange = 2.5, stalkerStalkSpeed = 1.6;
    public static int stalkerAmbientCheckIntervalTicks = 2400;
    public static float stalkerAmbientSpawnChance = 0.25F;
    public static float stalkerTierScaleUneasy = 0.33F, stalkerTierScaleParanoid = 0.66F, stalkerTierScaleBroken = 1.0F;
    public static int stalkerAmbientMaxLight = 5, stalkerAmbientLifetimeTicks = 600, stalkerAmbientStareDespawnTicks = 60;
    public static float stalkerAmbientWpDrain = 5.0F;
    public static int witnessSpawnCooldownTicks = 6000, witnessSpawnCooldownParanoidTicks = 3000;
    /**
     * 12000 is 10 minutes × 60 × 20, and 18000 is 15 minutes converted the same way.
     */
    public static int paleManGoldiminioMinTicks = 12000, paleManGoldiminioMaxTicks = 18000;
    public static int paleManGoldimiteMinTicks = 8400, paleManGoldimiteMaxTicks = 12000;
    public static int paleManCarryChance = 240, paleManCarryCooldownTicks = 3600;
    public static float cookedFoodWillpower = 3.0F, rawFoodDrain = 3.0F, poisonFoodDrain = 5.0F;
    public static float goldenArmorRegenPerPiece = 0.06F, goldiminioArmorRegenPerPiece = 0.08F, goldimiteArmorRegenPerPiece = 0.13F;
    public static float ironWardDrainReduction = 0.2F, ironWardWpRestore = 0.04F;
    public static float wakingAmuletDrainReduction = 0.4F, wakingAmuletWpRestore = 0.08F, wakingAmuletWpFloor = 20.0F;
    public static float soulBoundDrainReduction = 0.6F, soulBoundWpRestore = 0.15F, soulBoundWpFloor = 50.0F;
    public static boolean starterKitEnabled = true;
    public static int ambientMinIntervalTicks = 900, ambientMaxIntervalTicks = 2400;
    public static boolean torchCorruptionEnabled = true;
    public static int torchCorruptionIntervalTicks = 400;
    public static boolean jumpscareEnabled = true;
    public static int jumpscareCooldownTicks = 1800;
    public static boolean cameraShakeEnabled = true, fovDistortionEnabled = true, movementScrambleEnabled = true;
    public static boolean musicSilenceEnabled = true, witheredHeartsEnabled = true, screenVignetteEnabled = true;
    public static boolean nightmareWakeupsEnabled = true, miningWhispersEnabled = true;
    public static boolean surfaceEventsEnabled = true, caveEventsEnabled = true, deepEventsEnabled = true;
    public static boolean psychologicalEventsEnabled = true, bloodMoonEnabled = true, shadowHunterEnabled = true;
    public static boolean stalkerMobsEnabled = true, netherEventsEnabled = true, endEventsEnabled = true, hungerHorrorEnabled = true;

    /**
     * The class-level EventBusSubscriber with the MOD bus registers this static method on the mod
     * event bus. Because the parameter is the base ModConfigEvent type, the method runs for its
     * subclasses as well.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Every line reads one spec value and writes one cached field. No assignment depends on
        // another, so their order does not matter. The ×20 converts seconds to ticks: 60 becomes
        // 1200.
        eventMinDelayTicks   = EVENT_MIN_DELAY.getAsInt() * 20;
        eventPostCooldownTicks = EVENT_POST_COOLDOWN.getAsInt() * 20;
        eventDecrementCap    = EVENT_DECREMENT_CAP.getAsInt();
        eventMaxDelayTicks   = EVENT_MAX_DELAY.getAsInt() * 20;
        // A double-to-float cast keeps these small values close to what was entered. For example,
        // 90.0 stays exactly 90.0F.
        willpowerDefault     = (float) WILLPOWER_DEFAULT.getAsDouble();
        willpowerDrainDarkness   = (float) WILLPOWER_DARKNESS_DRAIN.getAsDouble();
        willpowerDrainEvent      = (float) WILLPOWER_EVENT_DRAIN.getAsDouble();
        willpowerDrainNight      = (float) WILLPOWER_NIGHT_DRAIN.getAsDouble();
        willpowerDrainBloodMoon  = (float) WILLPOWER_BLOOD_MOON_DRAIN.getAsDouble();
        willpowerDrainNether     = (float) WILLPOWER_NETHER_DRAIN.getAsDouble();
        willpowerDrainEnd        = (float) WILLPOWER_END_DRAIN.getAsDouble();
        willpowerRestoreSunlight = (float) WILLPOWER_SUNLIGHT_RESTORE.getAsDouble();
        willpowerRestoreSleep    = (float) WILLPOWER_SLEEP_RESTORE.getAsDouble();
        willpowerRestoreEat      = (float) WILLPOWER_EAT_RESTORE.getAsDouble();
        willpowerHighBuffs       = WILLPOWER_HIGH_BUFFS.getAsBoolean();
        darkChance               = (float) DARK_CHANCE.getAsDouble();
        darkDoubleXP             = DARK_DOUBLE_XP.getAsBoolean();
        darkBonusLoot            = DARK_BONUS_LOOT.getAsBoolean();
        // get() returns a boxed Integer that is unboxed here. The result is the same value
        // getAsInt would give.
        darkStalkerSpawnMin      = DARK_STALKER_SPAWN_MIN.get();
        darkStalkerSpawnMax      = DARK_STALKER_SPAWN_MAX.get();
        darkStalkerSpeed         = (float) DARK_STALKER_SPEED.getAsDouble();
        // There is no ×20 here, so this field alone among the second-based ones in this block
        // stays in seconds.
        darkWarningSecs          = DARK_WARNING_SECONDS.get();
        mazeTimerTicks                = MAZE_TIMER.getAsInt() * 20;
        mazeGridSize                  = MAZE_GRID_SIZE.getAsInt();
        mazeEscapeWpRestore           = (float) MAZE_ESCAPE_WP_RESTORE.getAsDouble();
        shadowEscapeBuffs             = SHADOW_ESCAPE_BUFFS.getAsBoolean();
        shadowEscapeBuffDurationTicks = SHADOW_ESCAPE_BUFF_DURATION.getAsInt() * 20;
        mazePullThreshold             = (float) MAZE_PULL_THRESHOLD.getAsDouble();
        netherMazeTimerTicks             = NETHER_MAZE_TIMER.getAsInt() * 20;
        netherMazeGridSize               = NETHER_MAZE_GRID_SIZE.getAsInt();
        netherMazeEscapeWpRestore        = (float) NETHER_MAZE_ESCAPE_WP_RESTORE.getAsDouble();
        netherMazeFragmentsRequired      = NETHER_MAZE_FRAGMENTS.getAsInt();
        // These are assigned as doubles, with no cast, to match the double fields.
        netherMazeSoulEaterSpeed         = NETHER_MAZE_SOUL_EATER_SPEED.getAsDouble();
        netherMazeSoulEaterKillRange     = NETHER_MAZE_SOUL_EATER_KILL_RANGE.getAsDouble();
        // This is already in ticks and is copied raw.
        netherMazeSoulEaterCooldown      = NETHER_MAZE_SOUL_EATER_COOLDOWN.getAsInt();
        netherMazeEscapeBuffs            = NETHER_MAZE_ESCAPE_BUFFS.getAsBoolean();
        netherMazeEscapeBuffDurationTicks = NETHER_MAZE_ESCAPE_BUFF_DURATION.getAsInt() * 20;
        netherMazePullThreshold           = (float) NETHER_MAZE_PULL_THRESHOLD.getAsDouble();
        netherMazeRollIntervalTicks       = NETHER_MAZE_ROLL_INTERVAL.getAsInt() * 20;
        endMazeTimerTicks                 = END_MAZE_TIMER.getAsInt() * 20;
        endMazeGridSize                   = END_MAZE_GRID_SIZE.getAsInt();
        endMazeEscapeWpRestore            = (float) END_MAZE_ESCAPE_WP_RESTORE.getAsDouble();
        endMazeBeaconsRequired            = END_MAZE_BEACONS_REQUIRED.getAsInt();
        // The blink interval and the Hollow cooldown are already in ticks, so they skip the ×20
        // scaling.
        endMazeHollowBlinkInterval        = END_MAZE_HOLLOW_BLINK_INTERVAL.getAsInt();
        endMazeHollowBlinkDistance        = END_MAZE_HOLLOW_BLINK_DISTANCE.getAsDouble();
        endMazeHollowKillRange            = END_MAZE_HOLLOW_KILL_RANGE.getAsDouble();
        endMazeHollowCooldown             = END_MAZE_HOLLOW_COOLDOWN.getAsInt();
        endMazeEscapeBuffs                = END_MAZE_ESCAPE_BUFFS.getAsBoolean();
        endMazeEscapeBuffDurationTicks    = END_MAZE_ESCAPE_BUFF_DURATION.getAsInt() * 20;
        endMazePullThreshold              = (float) END_MAZE_PULL_THRESHOLD.getAsDouble();
        endMazeRollIntervalTicks          = END_MAZE_ROLL_INTERVAL.getAsInt() * 20;
        // Both stay doubles. The next lines mix conversions: the check interval is scaled to
        // ticks, and the chance and tier fractions are narrowed to float.
        stalkerKillRange                = STALKER_KILL_RANGE.getAsDouble();
        stalkerStalkSpeed               = STALKER_STALK_SPEED.getAsDouble();
        stalkerAmbientCheckIntervalTicks = STALKER_AMBIENT_CHECK_INTERVAL.getAsInt() * 20;
        stalkerAmbientSpawnChance       = (float) STALKER_AMBIENT_SPAWN_CHANCE.getAsDouble();
        stalkerTierScaleUneasy          = (float) STALKER_TIER_SCALE_UNEASY.getAsDouble();
        stalkerTierScaleParanoid        = (float) STALKER_TIER_SCALE_PARANOID.getAsDouble();
        stalkerTierScaleBroken          = (float) STALKER_TIER_SCALE_BROKEN.getAsDouble();
        stalkerAmbientMaxLight          = STALKER_AMBIENT_MAX_LIGHT.getAsInt();
        stalkerAmbientWpDrain           = (float) STALKER_AMBIENT_WP_DRAIN.getAsDouble();
        stalkerAmbientLifetimeTicks     = STALKER_AMBIENT_LIFETIME.getAsInt() * 20;
        stalkerAmbientStareDespawnTicks = STALKER_AMBIENT_STARE_DESPAWN.getAsInt() * 20;
        witnessSpawnCooldownTicks         = WITNESS_SPAWN_COOLDOWN.getAsInt() * 20;
        witnessSpawnCooldownParanoidTicks = WITNESS_SPAWN_COOLDOWN_PARANOID.getAsInt() * 20;
        // Minutes are converted through seconds to ticks. For example, 15 minutes × 60 × 20 is
        // 18000 ticks.
        paleManGoldiminioMinTicks  = PALE_MAN_GOLDIMINION_COOLDOWN_MIN.getAsInt() * 60 * 20;
        paleManGoldiminioMaxTicks  = PALE_MAN_GOLDIMINION_COOLDOWN_MAX.getAsInt() * 60 * 20;
        paleManGoldimiteMinTicks   = PALE_MAN_GOLDIMITE_COOLDOWN_MIN.getAsInt() * 60 * 20;
        paleManGoldimiteMaxTicks   = PALE_MAN_GOLDIMITE_COOLDOWN_MAX.getAsInt() * 60 * 20;
        // This stays the raw 1-in-N count, with no time conversion.
        paleManCarryChance         = PALE_MAN_CARRY_CHANCE.getAsInt();
        paleManCarryCooldownTicks  = PALE_MAN_CARRY_COOLDOWN.getAsInt() * 20;
        cookedFoodWillpower  = (float) COOKED_FOOD_WILLPOWER.getAsDouble();
        rawFoodDrain         = (float) RAW_FOOD_DRAIN.getAsDouble();
        poisonFoodDrain      = (float) POISON_FOOD_DRAIN.getAsDouble();
        // The six amulet and armor values that follow are plain casts to float, with no unit
        // change.
        goldenArmorRegenPerPiece    = (float) GOLDEN_ARMOR_REGEN_PER_PIECE.getAsDouble();
        goldiminioArmorRegenPerPiece = (float) GOLDIMINION_ARMOR_REGEN_PER_PIECE.getAsDouble();
        goldimiteArmorRegenPerPiece  = (float) GOLDIMITE_ARMOR_REGEN_PER_PIECE.getAsDouble();
        ironWardDrainReduction      = (float) IRON_WARD_DRAIN_REDUCTION.getAsDouble();
        ironWardWpRestore           = (float) IRON_WARD_WP_RESTORE.getAsDouble();
        wakingAmuletDrainReduction  = (float) WAKING_AMULET_DRAIN_REDUCTION.getAsDouble();
        wakingAmuletWpRestore       = (float) WAKING_AMULET_WP_RESTORE.getAsDouble();
        wakingAmuletWpFloor         = (float) WAKING_AMULET_WP_FLOOR.getAsDouble();
        soulBoundDrainReduction     = (float) SOUL_BOUND_DRAIN_REDUCTION.getAsDouble();
        soulBoundWpRestore          = (float) SOUL_BOUND_WP_RESTORE.getAsDouble();
        soulBoundWpFloor            = (float) SOUL_BOUND_WP_FLOOR.getAsDouble();
        starterKitEnabled          = STARTER_KIT_ENABLED.getAsBoolean();
        // The minimum and maximum are converted independently. At the defaults of 45 and 120
        // seconds, they become 900 and 2400 ticks.
        ambientMinIntervalTicks    = AMBIENT_MIN_INTERVAL.getAsInt() * 20;
        ambientMaxIntervalTicks    = AMBIENT_MAX_INTERVAL.getAsInt() * 20;
        torchCorruptionEnabled     = TORCH_CORRUPTION_ENABLED.getAsBoolean();
        torchCorruptionIntervalTicks = TORCH_CORRUPTION_INTERVAL.getAsInt() * 20;
        jumpscareEnabled           = JUMPSCARE_ENABLED.getAsBoolean();
        jumpscareCooldownTicks     = JUMPSCARE_COOLDOWN.getAsInt() * 20;
        // These eight client switches and the ten feature toggles below are copied as booleans
        // with no conversion.
        cameraShakeEnabled         = CAMERA_SHAKE_ENABLED.getAsBoolean();
        fovDistortionEnabled       = FOV_DISTORTION_ENABLED.getAsBoolean();
        movementScrambleEnabled    = MOVEMENT_SCRAMBLE_ENABLED.getAsBoolean();
        musicSilenceEnabled        = MUSIC_SILENCE_ENABLED.getAsBoolean();
        witheredHeartsEnabled      = WITHERED_HEARTS_ENABLED.getAsBoolean();
        screenVignetteEnabled      = SCREEN_VIGNETTE_ENABLED.getAsBoolean();
        nightmareWakeupsEnabled    = NIGHTMARE_WAKEUPS_ENABLED.getAsBoolean();
        miningWhispersEnabled      = MINING_WHISPERS_ENABLED.getAsBoolean();
        surfaceEventsEnabled       = SURFACE_EVENTS_ENABLED.getAsBoolean();
        caveEventsEnabled          = CAVE_EVENTS_ENABLED.getAsBoolean();
        deepEventsEnabled          = DEEP_EVENTS_ENABLED.getAsBoolean();
        psychologicalEventsEnabled = PSYCHOLOGICAL_EVENTS_ENABLED.getAsBoolean();
        bloodMoonEnabled           = BLOOD_MOON_ENABLED.getAsBoolean();
        shadowHunterEnabled        = SHADOW_HUNTER_ENABLED.getAsBoolean();
        stalkerMobsEnabled         = STALKER_MOBS_ENABLED.getAsBoolean();
        netherEventsEnabled        = NETHER_EVENTS_ENABLED.getAsBoolean();
        endEventsEnabled           = END_EVENTS_ENABLED.getAsBoolean();
        hungerHorrorEnabled        = HUNGER_HORROR_ENABLED.getAsBoolean();
    }
}
