// Stand-in for NeoForge 21.1 LivingIncomingDamageEvent: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

// Fired when an entity is about to be hurt, before invulnerability time and reductions;
// cancelling it stops the damage.
public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

}
