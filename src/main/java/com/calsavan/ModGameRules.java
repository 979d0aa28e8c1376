package com.calsavan;

import net.minecraft.world.level.GameRules;

/**
 * GameRules.register runs when this class is first initialised, which init() triggers. Worlds read
 * each rule through getGameRules() with these keys.
 */
public final class ModGameRules {
    private ModGameRules() {}

    /** Master kill-switch for Calsavan's ambient horror events. true by default. */
    public static final GameRules.Key<GameRules.BooleanValue> DO_HORROR_EVENTS =
            GameRules.register("doHorrorEvents", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Controls whether blood moons ever begin. true by default.
     *
     * Toggle via: /gamerule doBloodMoons false|true
     */
    public static final GameRules.Key<GameRules.BooleanValue> DO_BLOOD_MOONS =
            GameRules.register("doBloodMoons", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Controls willpower drain. true by default.
     *
     * Toggle via: /gamerule doWillpowerDrain false|true
     */
    public static final GameRules.Key<GameRules.BooleanValue> DO_WILLPOWER_DRAIN =
            GameRules.register("doWillpowerDrain", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /** Touch this class once during mod construction to guarantee the field
     *  initializers above run at a defined point in mod init. */
    public static void init() {}
}
