// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Asked each tick while an entity sleeps: may it go on sleeping? */
public class CanContinueSleepingEvent extends Event {
    private final LivingEntity entity;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity entity, boolean continueSleeping) {
        this.entity = entity;
        this.continueSleeping = continueSleeping;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public boolean mayContinueSleeping() {
        return continueSleeping;
    }

    public void setContinueSleeping(boolean continueSleeping) {
        this.continueSleeping = continueSleeping;
    }
}
