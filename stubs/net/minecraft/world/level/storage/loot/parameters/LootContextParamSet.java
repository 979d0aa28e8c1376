// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** Which context values a loot roll gets; the stand-in's plain item pools read none. */
public class LootContextParamSet {
}
