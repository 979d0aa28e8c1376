// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return block.properties().air;
    }

    public boolean isSolid() {
        return block.properties().solid;
    }

    /** A full opaque cube. */
    public boolean isSolidRender(Level level, BlockPos pos) {
        // Reads two flags; the game instead checks whether this state's occlusion shape is a full
        // cube.
        return block.properties().solid && block.properties().canOcclude;
    }

    public boolean hasBlockEntity() {
        return block.properties().blockEntity != null;
    }

    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public int getLightEmission() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    public FluidState getFluidState() {
        // Only liquid blocks give a fluid here; in the game a waterlogged block also holds water.
        return FluidState.of(this);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    /** Host side: blocks movement (heightmaps MOTION_BLOCKING). */
    public boolean blocksMotion() {
        // Uses collision and liquid flags; the game reads the solid flag, leaving out cobwebs and
        // bamboo saplings.
        return block.properties().hasCollision || block.properties().liquid;
    }

    /** Host side: stops sky light. */
    public boolean canOcclude() {
        return block.properties().canOcclude;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(e.getValue().toString().toLowerCase());
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
