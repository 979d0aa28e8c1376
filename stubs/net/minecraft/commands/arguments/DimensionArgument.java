// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** A dimension id such as {@code minecraft:the_nether}; used by the host's /execute in. */
public class DimensionArgument implements ArgumentType<ResourceLocation> {
    private DimensionArgument() {
    }

    /**
     * Unlike the game's, this argument overrides no suggestions or examples, so ArgumentType's
     * defaults give none.
     */
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    private static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':';
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        if (namespace.isEmpty() || path.isEmpty() || path.indexOf(':') >= 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID", reader.getString(), start);
        }
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            // A plain message here; the game reports the translated key
            // argument.dimension.invalid.
            throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        }
        return level;
    }
}
