// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;

/** Host side: the time, spawn point and difficulty all levels of a server share. */
public class LevelData {
    private long gameTime;
    private long dayTime;
    private BlockPos spawn = BlockPos.ZERO;
    private Difficulty difficulty = Difficulty.NORMAL;

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public BlockPos getSpawnPos() {
        return spawn;
    }

    public void setSpawn(BlockPos spawn) {
        this.spawn = spawn;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    /** One tick has passed. */
    public void advance() {
        gameTime++;
        dayTime++;
    }
}
