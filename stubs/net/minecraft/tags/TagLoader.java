// Stand-in for Minecraft 1.21.1 tag loading: only what the calsavan mod calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.ClasspathResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads data/<ns>/tags/<registry>/<path>.json from the class path and puts the listed entries
 * (ids, or "#ns:tag" for another tag) into the tag. Call once the registry is filled.
 */
public final class TagLoader {
    private TagLoader() {}

    public static <T> void loadInto(MappedRegistry<T> registry) {
        String dir = registry.key().location().getPath();
        Pattern p = Pattern.compile("data/([^/]+)/tags/" + Pattern.quote(dir) + "/(.+)\\.json");
        Map<ResourceLocation, List<String>> files = new LinkedHashMap<>();
        for (String path : ClasspathResources.find("data", p.pattern())) {
            Matcher m = p.matcher(path);
            if (!m.matches()) continue;
            ResourceLocation tagId = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
            files.put(tagId, readValues(path));
        }
        for (ResourceLocation tagId : files.keySet()) {
            TagKey<T> tag = TagKey.create(registry.key(), tagId);
            for (ResourceLocation id : resolve(tagId, files, new HashSet<>())) {
                // Any id missing from the registry is skipped, even one marked required; Minecraft
                // reports a missing required entry as an error.
                if (!registry.containsKey(id)) continue; // optional entries of absent content
                Holder.Reference<T> ref = registry.getHolderOrThrow(
                    net.minecraft.resources.ResourceKey.create(registry.key(), id));
                ref.bindTag(tag);
            }
        }
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tagId, Map<ResourceLocation, List<String>> files,
                                                 Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!seen.add(tagId)) return out;
        for (String v : files.getOrDefault(tagId, List.of())) {
            if (v.startsWith("#")) out.addAll(resolve(ResourceLocation.parse(v.substring(1)), files, seen));
            else out.add(ResourceLocation.parse(v));
        }
        return out;
    }

    private static List<String> readValues(String path) {
        List<String> values = new ArrayList<>();
        try (InputStream in = ClasspathResources.loader().getResourceAsStream(path);
             Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : json.getAsJsonArray("values")) {
                // Only an object entry's id is read; its required flag and the file's replace
                // field are ignored in this stub.
                values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + path, e);
        }
        return values;
    }
}
