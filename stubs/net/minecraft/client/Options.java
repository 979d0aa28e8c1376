// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A list here; the game holds its key mappings in an array.
 */
public class Options {
    // The mods' key mappings (RegisterKeyMappingsEvent); the game's own keys are not modelled
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
