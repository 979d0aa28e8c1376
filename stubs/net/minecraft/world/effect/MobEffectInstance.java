// Stand-in for Minecraft 1.21.1 MobEffectInstance: only what the calsavan mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffect getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    // Takes over a stronger or longer instance of the same effect; true if anything changed.
    public boolean update(MobEffectInstance other) {
        // Unlike Minecraft, no weaker instance is kept hidden to resume later, and ambient is
        // copied whenever it differs, not only when it turns off or something else changed.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterDurationThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        if (isInfiniteDuration()) return false;
        return other.isInfiniteDuration() || duration < other.duration;
    }

    // One tick of the effect on the entity; false once it has run out.
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        // For an infinite effect Minecraft passes the entity's tick count here; this stub passes
        // -1.
        if (effect.shouldApplyEffectTickThisTick(duration, amplifier) && !effect.applyEffectTick(entity, amplifier)) {
            return false;
        }
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + (isInfiniteDuration() ? "infinite" : String.valueOf(duration));
    }
}
