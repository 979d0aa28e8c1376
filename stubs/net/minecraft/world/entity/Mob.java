// Stand-in for Minecraft 1.21.1 Mob: only what the calsavan mod calls.
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A living entity with AI: registerGoals() runs on construction (server side); each tick the
// goal selectors, the navigation and the look control run.
public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean noAi;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which marks the mob so that it never despawns.
     */
    public void setPersistenceRequired() {
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !noAi;
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || noAi;
    }

    @Override
    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        lookControl.tick();
    }

    // Host-internal: one step of the navigation along the ground.
    public void walk(Vec3 delta, boolean stepUp) {
        move(delta, stepUp);
    }

    // ---- combat ----

    public boolean doHurtTarget(Entity target) {
        // Only the ATTACK_DAMAGE attribute value is dealt, unlike Minecraft, which also adds
        // weapon enchantment damage and knockback and records the last mob hurt.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        return target.hurt(source, damage);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        AABB reach = getBoundingBox().inflate(0.8284, 0.0, 0.8284);
        return reach.intersects(entity.getBoundingBox());
    }

    @Override
    protected int getBaseExperienceReward() {
        return xpReward;
    }

    // ---- sounds ----

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }
}
