// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    public BedBlock(Properties properties) {
        // Only PART is added here, although vanilla beds also have OCCUPIED.
        super(properties.with(PART, BedPart.FOOT));
    }
}
