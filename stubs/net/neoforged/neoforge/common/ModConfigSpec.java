// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

// A config spec: values hold their defaults until load(file) reads a TOML file that sets them.
public class ModConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    // Host-internal: read the file (absent file: every value keeps its default).
    public void load(Path file) {
        // This only reads the file. Unlike NeoForge, this stub never creates the file or writes
        // defaults and corrected values back into it, so a missing or invalid entry stays that way
        // on disk.
        CommentedConfig data = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = new TomlParser().parse(reader);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to read config file {}: {}", file, e.toString());
            }
        }
        for (ConfigValue<?> value : values) {
            value.setFrom(data, file);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * This ignores its arguments. NeoForge's builder attaches these lines to the next value
         * defined, so they appear in the generated config file.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop past the root of the config");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " defined twice");
                }
            }
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config builder has unpopped sections: " + currentPath);
            }
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final T defaultValue;
        private final Class<T> type;
        private final Predicate<T> valid;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Class<T> type, Predicate<T> valid) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.type = type;
            this.valid = valid;
            this.value = defaultValue;
        }

        // Converts what the file holds to T, or null when it does not fit.
        T convert(Object raw) {
            return type.isInstance(raw) ? type.cast(raw) : null;
        }

        void setFrom(CommentedConfig data, Path file) {
            Object raw = data == null ? null : data.get(path);
            if (raw == null) {
                value = defaultValue;
                return;
            }
            T converted = convert(raw);
            if (converted == null || !valid.test(converted)) {
                LOGGER.warn("Config value {} in {} is invalid ({}), using the default {}",
                    String.join(".", path), file, raw, defaultValue);
                value = defaultValue;
            } else {
                value = converted;
            }
        }

        @Override
        public T get() {
            // This returns the default until load has run. NeoForge instead throws an
            // IllegalStateException when a value is read before its config is loaded.
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, Boolean.class, b -> true);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, Integer.class, v -> v >= min && v <= max);
        }

        @Override
        Integer convert(Object raw) {
            if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
                long l = ((Number) raw).longValue();
                return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (int) l : null;
            }
            return null;
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, Double.class, v -> v >= min && v <= max);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }
}
