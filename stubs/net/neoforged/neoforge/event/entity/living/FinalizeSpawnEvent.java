// Stand-in for NeoForge 21.1 FinalizeSpawnEvent: only what the calsavan mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

// Fired when a mob is spawned as a spawn of some kind (EntityType.create with a MobSpawnType);
// setSpawnCancelled(true) keeps the mob out of the world.
public class FinalizeSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevel level, double x, double y, double z, MobSpawnType spawnType) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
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
