// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity's synced values. Ids are numbered per entity class, continuing after those of its superclasses.
 * The entity builds it in its constructor: {@code new Builder(this)}, {@code defineSynchedData(builder)}, {@code build()}.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object entity;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Object entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_COUNTS) {
            int id;
            if (ID_COUNTS.containsKey(clazz)) {
                id = ID_COUNTS.get(clazz);
            } else {
                id = 0;
                for (Class<?> parent = clazz.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                    if (ID_COUNTS.containsKey(parent)) {
                        id = ID_COUNTS.get(parent);
                        break;
                    }
                }
            }
            // No upper bound here; the game's throws once an id passes 254.
            ID_COUNTS.put(clazz, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity.getClass().getSimpleName());
        }
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + entity.getClass().getSimpleName());
        }
        // Only stores the value; the game's also marks a changed value dirty for syncing and calls
        // the entity's onSyncedDataUpdated.
        values.put(accessor.id(), value);
    }

    public static class Builder {
        private final Object entity;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
