// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

/**
 * Empty markers; the game's ones encode values too.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {
    }
}
