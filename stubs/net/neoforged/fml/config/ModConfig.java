// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    /**
     * NeoForge also has a STARTUP type; only these three exist here.
     */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    // <modid>-<type>.toml
    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }

    // Host-internal: config/<file name>, relative to the game directory.
    public Path getFullPath() {
        return Path.of("config", getFileName());
    }
}
