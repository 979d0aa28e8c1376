// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");

    /**
     * Only the break sound is kept here, whereas vanilla also holds step, place, hit and fall
     * sounds, volume and pitch.
     */
    private final SoundEvent breakSound;

    private SoundType(String material) {
        this.breakSound = SoundEvent.createVariableRangeEvent(
                ResourceLocation.withDefaultNamespace("block." + material + ".break"));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
