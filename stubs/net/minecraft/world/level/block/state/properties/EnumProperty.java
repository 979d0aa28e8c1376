// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Any enum is accepted here; Minecraft's EnumProperty requires StringRepresentable values.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Collection<T> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public Collection<T> getPossibleValues() {
        return values;
    }
}
