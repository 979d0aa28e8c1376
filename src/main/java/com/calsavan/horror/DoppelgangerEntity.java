package com.calsavan.horror;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The Doppelganger — a copy of one player, wearing their face.
 *
 * It has no AI of its own: DoppelgangerHandler, SleepHandler, StageHorrorEvents and
 * DeepHorrorEvents move it by hand. As the final boss (phases 1-3) its death hands
 * the fight back to DoppelgangerHandler. The owner, phase, boss flag and current
 * boss action (DoppelgangerHandler.BA_*) are synced to the client for rendering.
 */
public class DoppelgangerEntity extends PathfinderMob {

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(DoppelgangerEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(DoppelgangerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> BOSS =
            SynchedEntityData.defineId(DoppelgangerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(DoppelgangerEntity.class, EntityDataSerializers.INT);

    public DoppelgangerEntity(EntityType<? extends DoppelgangerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void registerGoals() {
        // No AI goals — the handlers move it by hand
    }

    // --- Synced data ---

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(PHASE, 0);
        builder.define(BOSS, false);
        builder.define(ACTION, DoppelgangerHandler.BA_IDLE);
    }

    public void setOwnerUUID(UUID uuid) {
        this.entityData.set(OWNER_UUID, Optional.ofNullable(uuid));
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER_UUID).orElse(null);
    }

    public void setPhase(int phase) {
        this.entityData.set(PHASE, phase);
    }

    public int getPhase() {
        return this.entityData.get(PHASE);
    }

    public void setBoss(boolean boss) {
        this.entityData.set(BOSS, boss);
    }

    public void setAction(int action) {
        this.entityData.set(ACTION, action);
    }

    // --- Death ---

    /** A boss's death moves the fight on: the next phase, or the end of it. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide && this.entityData.get(BOSS)) {
            DoppelgangerHandler.onBossDied(this, getPhase());
        }
    }
}
