// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Game rules: the registered keys with their types; each server holds one value per key. */
public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Type<?>> e : TYPES.entrySet()) {
            rules.put(e.getKey(), e.getValue().factory.get());
        }
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        Key<T> key = new Key<>(name, category);
        KEYS.put(name, key);
        TYPES.put(key, type);
        return key;
    }

    /** Host side: every registered true/false rule, in registration order (for /gamerule). */
    @SuppressWarnings("unchecked")
    public static synchronized List<Key<BooleanValue>> booleanKeys() {
        List<Key<BooleanValue>> list = new ArrayList<>();
        for (Map.Entry<Key<?>, Type<?>> e : TYPES.entrySet()) {
            if (e.getValue().factory.get() instanceof BooleanValue) list.add((Key<BooleanValue>) e.getKey());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        Value<?> v = rules.get(key);
        // Vanilla just returns what the map holds, but here a rule registered after construction
        // is made lazily at its default.
        if (v == null) {
            // registered after this server's rules were made
            Type<?> type = TYPES.get(key);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + key);
            v = type.factory.get();
            rules.put(key, v);
        }
        return (T) v;
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        /**
         * The category is dropped here, whereas a vanilla Key keeps it and returns it from
         * getCategory.
         */
        Key(String id, Category category) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Host side: the value as /gamerule shows it. */
        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return new Type<>(() -> new BooleanValue(defaultValue));
        }

        public boolean get() {
            return value;
        }

        /**
         * server is ignored here, whereas vanilla set also passes it to the rule's change
         * callback, which this stub lacks.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }
}
