// Stand-in for Minecraft 1.21.1 DamageSources: only what the calsavan mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// The vanilla damage sources of a level (level.damageSources()).
public class DamageSources {
    private final Map<String, Holder<DamageType>> types = new HashMap<>();

    private Holder<DamageType> type(String msgId, float exhaustion) {
        // Types are direct holders made here, not taken from Minecraft's damage type registry.
        return types.computeIfAbsent(msgId, id -> Holder.direct(new DamageType(id, exhaustion)));
    }

    private DamageSource source(String msgId, float exhaustion) {
        return new DamageSource(type(msgId, exhaustion));
    }

    public DamageSource magic() { return source("magic", 0.0f); }
    public DamageSource wither() { return source("wither", 0.0f); }
    public DamageSource onFire() { return source("onFire", 0.0f); }
    public DamageSource fall() { return source("fall", 0.0f); }
    public DamageSource fellOutOfWorld() { return source("outOfWorld", 0.0f); }
    public DamageSource genericKill() { return source("genericKill", 0.0f); }
    public DamageSource lightningBolt() { return source("lightningBolt", 0.1f); }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(type("mob", 0.1f), mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(type("player", 0.1f), player);
    }

    public DamageSource sonicBoom(Entity attacker) {
        return new DamageSource(type("sonic_boom", 0.0f), attacker);
    }

    /**
     * Minecraft also takes the arrow itself as direct entity; only the owner is kept here.
     */
    public DamageSource arrow(Entity owner) {
        return new DamageSource(type("arrow", 0.1f), owner);
    }

    public DamageSource fireball(Entity owner) {
        return new DamageSource(type(owner == null ? "unattributedFireball" : "fireball", 0.1f), owner);
    }
}
