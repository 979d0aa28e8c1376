// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The settings a block is made with (host-side; the mod makes no blocks of its own). */
    public static class Properties {
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public float destroyTime = 1.0F;
        public boolean air;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean solid = true;
        public boolean liquid;
        public final Set<String> tags = new LinkedHashSet<>();
        public final Map<Property<?>, Comparable<?>> stateProperties = new LinkedHashMap<>();
        public BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime) {
            // Only the destroy time is set here, whereas vanilla strength(float) also sets
            // explosion resistance to the same value.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            this.solid = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Small or thin blocks that do not count as solid ground. */
        public Properties notSolid() {
            this.solid = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            // Here air() also removes collision, whereas in vanilla it only marks the block as air
            // and AIR adds noCollission itself.
            this.air = true;
            return noCollission();
        }

        public Properties liquid() {
            this.liquid = true;
            this.hasCollision = false;
            this.solid = false;
            this.canOcclude = false;
            return this;
        }

        /** Vanilla block tags this block belongs to, as ids ("minecraft:logs"); bare names get "minecraft:". */
        public Properties tags(String... ids) {
            // Vanilla block tags come from data packs, whereas here they are listed on the block.
            for (String id : ids) tags.add(id.contains(":") ? id : "minecraft:" + id);
            return this;
        }

        public <T extends Comparable<T>> Properties with(Property<T> property, T defaultValue) {
            stateProperties.put(property, defaultValue);
            return this;
        }

        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            this.blockEntity = factory;
            return this;
        }
    }
}
