// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.RegistryManager;

/** The game's built-in registries; vanilla content and DeferredRegister objects land in them. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = RegistryManager.get(Registries.ITEM);
    public static final Registry<Block> BLOCK = RegistryManager.get(Registries.BLOCK);
    public static final Registry<EntityType<?>> ENTITY_TYPE = RegistryManager.get(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = RegistryManager.get(Registries.SOUND_EVENT);

    private BuiltInRegistries() {}
}
