/*
 * Registers one variable-range sound event per name in the mod namespace through a deferred
 * register. The shared helper makes each registry name and sound id the same string. Every
 * constant below is a holder that resolves to its sound once registration has run.
 */
package com.calsavan;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom sound events of the Calsavan mod.
 *
 * <p>Each sound is registered as a variable-range event.</p>
 */
public final class ModSounds {
    /**
     * Holds static constants only and is never instantiated.
     */
    private ModSounds() {}

    /**
     * Declared before the holder fields because static initializers run in source order, and each
     * register call below needs this register to exist.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(Registries.SOUND_EVENT, "calsavan");

    /**
     * The id is captured by the supplier, so the SoundEvent is created only when the register runs
     * and not when the class loads.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("calsavan", name);
        // A variable-range event gets its hearing distance from the playback volume, 16 blocks at
        // volume 1.0, instead of a fixed range.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Each name must match a key in the mod's sounds.json for the event to play audio, and
     * registering the same name twice fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEAT = register("heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPY_GIRL = register("creepy_girl");
    public static final DeferredHolder<SoundEvent, SoundEvent> GROWL = register("growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELP_ME = register("help_me");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUMPSCARE = register("jumpscare");
    public static final DeferredHolder<SoundEvent, SoundEvent> JUMPSCARE_SCREAM = register("jumpscare_scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> SCARY_MOAN = register("scary_moan");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPY_GHOST_WHISPER = register("creepy_ghost_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEMONIC_WHISPER = register("demonic_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAVE_DROPLETS = register("cave_droplets");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOOTSTEPS_CONCRETE = register("footsteps_concrete");
    public static final DeferredHolder<SoundEvent, SoundEvent> FOOTSTEPS_SNOW = register("footsteps_snow");
    public static final DeferredHolder<SoundEvent, SoundEvent> I_SEE_YOU_WHISPER = register("i_see_you_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEEP_RUMBLE = register("deep_rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTANT_SCREAM = register("distant_scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> GRUDGE_VOICE = register("grudge_voice");
    public static final DeferredHolder<SoundEvent, SoundEvent> HAUNTING_DRONE = register("haunting_drone");
    public static final DeferredHolder<SoundEvent, SoundEvent> TAPPING = register("tapping");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_WALK = register("spider_walk");
    public static final DeferredHolder<SoundEvent, SoundEvent> NETHER_WHISPER = register("nether_whisper");
    public static final DeferredHolder<SoundEvent, SoundEvent> NETHER_SCREAM = register("nether_scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRANCH = register("branch");
    /**
     * The field carries a _SOUND suffix, but the registered id is cave_ambience, which is the name
     * commands and sounds.json use.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CAVE_AMBIENCE_SOUND = register("cave_ambience");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEEP_BREATHING = register("deep_breathing");
    public static final DeferredHolder<SoundEvent, SoundEvent> DISTURBING_LAUGH = register("disturbing_laugh");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXHALE = register("exhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = register("hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> RUNNING_DIRT = register("running_dirt");
    public static final DeferredHolder<SoundEvent, SoundEvent> STOP_BREATHING = register("stop_breathing");
    public static final DeferredHolder<SoundEvent, SoundEvent> FAST_BREATHING = register("fast_breathing");
    public static final DeferredHolder<SoundEvent, SoundEvent> WOMAN_SOB = register("woman_sob");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHILDREN_PLAYING = register("children_playing");
    /**
     * The last two entries use the same helper, so they are also variable-range events in the mod
     * namespace.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> HEART_OF_THE_HIGHLANDS = register("heart_of_the_highlands");
    public static final DeferredHolder<SoundEvent, SoundEvent> RISE_AGAIN = register("rise_again");
}
