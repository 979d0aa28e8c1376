/*
 * Declares seven entity types in a deferred register and supplies each one's attribute set when
 * the attribute creation event fires on the mod bus. Each holder is built lazily, and
 * registerAttributes resolves every one with get(), so the event must come after registration. All
 * seven types appear in both the register and the attribute event, so each spawns with the
 * attributes built by its own createAttributes.
 */
package com.calsavan;

import com.calsavan.horror.DoppelgangerEntity;
import com.calsavan.horror.HollowEntity;
import com.calsavan.horror.MazeStalkerEntity;
import com.calsavan.horror.MimicEntity;
import com.calsavan.horror.PaleManEntity;
import com.calsavan.horror.SoulEaterEntity;
import com.calsavan.horror.WitnessEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Entity types and their attribute registration.
@EventBusSubscriber(modid = "calsavan", bus = EventBusSubscriber.Bus.MOD)
public final class ModEntityTypes {
    /**
     * Holds static constants only and is never instantiated.
     */
    private ModEntityTypes() {}

    /**
     * Holds the seven type suppliers below; the types exist only once this register has been
     * processed.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "calsavan");

    /**
     * sized sets hitbox width and height in blocks, and clientTrackingRange counts chunks, so
     * clients keep tracking this entity out to 80 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DoppelgangerEntity>> DOPPELGANGER =
            ENTITY_TYPES.register("doppelganger", () -> EntityType.Builder.of(DoppelgangerEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(80)
                    .build("doppelganger"));
    public static final DeferredHolder<EntityType<?>, EntityType<MazeStalkerEntity>> MAZE_STALKER =
            ENTITY_TYPES.register("maze_stalker", () -> EntityType.Builder.of(MazeStalkerEntity::new, MobCategory.MISC)
                    .sized(0.6F, 2.5F)
                    .clientTrackingRange(48)
                    .build("maze_stalker"));
    /**
     * The explicit type witness on Builder.of pins the builder's generic type to SoulEaterEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulEaterEntity>> SOUL_EATER =
            ENTITY_TYPES.register("soul_eater", () -> EntityType.Builder.<SoulEaterEntity>of(SoulEaterEntity::new, MobCategory.MISC)
                    .sized(0.6F, 2.8F)
                    .clientTrackingRange(48)
                    .build("soul_eater"));
    public static final DeferredHolder<EntityType<?>, EntityType<HollowEntity>> HOLLOW =
            ENTITY_TYPES.register("hollow", () -> EntityType.Builder.<HollowEntity>of(HollowEntity::new, MobCategory.MISC)
                    .sized(0.6F, 3.0F)
                    .clientTrackingRange(64)
                    .build("hollow"));
    /**
     * MONSTER, used here and for the pale man, puts the entity under the hostile spawn cap, while
     * the others use MISC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MimicEntity>> MIMIC =
            ENTITY_TYPES.register("mimic", () -> EntityType.Builder.<MimicEntity>of(MimicEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(64)
                    .build("mimic"));
    public static final DeferredHolder<EntityType<?>, EntityType<PaleManEntity>> PALE_MAN =
            ENTITY_TYPES.register("pale_man", () -> EntityType.Builder.of(PaleManEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 2.9F)
                    .clientTrackingRange(80)
                    .build("pale_man"));
    public static final DeferredHolder<EntityType<?>, EntityType<WitnessEntity>> WITNESS =
            ENTITY_TYPES.register("witness", () -> EntityType.Builder.of(WitnessEntity::new, MobCategory.MISC)
                    .sized(0.5F, 2.5F)
                    .clientTrackingRange(80)
                    .build("witness"));

    /**
     * Each put pairs a type with its built attribute map; a type left out here would have no
     * attributes when it spawns.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // get() works here only because entity registration has already finished by the time this
        // event fires.
        event.put(DOPPELGANGER.get(), DoppelgangerEntity.createAttributes().build());
        event.put(MAZE_STALKER.get(), MazeStalkerEntity.createAttributes().build());
        event.put(SOUL_EATER.get(), SoulEaterEntity.createAttributes().build());
        event.put(HOLLOW.get(), HollowEntity.createAttributes().build());
        event.put(MIMIC.get(), MimicEntity.createAttributes().build());
        event.put(WITNESS.get(), WitnessEntity.createAttributes().build());
        event.put(PALE_MAN.get(), PaleManEntity.createAttributes().build());
    }
}
