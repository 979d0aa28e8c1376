// Stand-in for NeoForge 21.1 FinalizeSpawnEvent: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;

// Fired when a mob is spawned as a spawn of some kind (EntityType.create with a MobSpawnType);
// setSpawnCancelled(true) keeps the mob out of the world.
public class FinalizeSpawnEvent extends LivingEvent {
    private final Mob mob;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob) {
        super(mob);
        this.mob = mob;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
