// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    @Override
    public String toString() {
        // Gives only the name, while Minecraft's version also lists the values.
        return name;
    }
}
