// Stand-in for Minecraft 1.21.1 DamageSource: only what the calsavan mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null);
    }

    public DamageType type() {
        return type.value();
    }

    public String getMsgId() {
        return type().msgId();
    }

    // The entity that caused the damage (the shooter of an arrow, the attacker).
    public Entity getEntity() {
        return causingEntity;
    }

    /**
     * This stub skips the kill-credit fallback and the named-weapon (.item) message that Minecraft
     * adds.
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        if (causingEntity != null) {
            return Component.translatable(key + ".player", killed.getDisplayName(), causingEntity.getDisplayName());
        }
        return Component.translatable(key, killed.getDisplayName());
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
