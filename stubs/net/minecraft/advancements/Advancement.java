// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** An advancement: its criterion names (all required) and its display title, if any. */
public record Advancement(List<String> criteria, Component title) {
    /** Reads data/<ns>/advancement/<path>.json. */
    public static Advancement fromJson(JsonObject json) {
        List<String> criteria = new ArrayList<>();
        if (json.has("criteria")) criteria.addAll(json.getAsJsonObject("criteria").keySet());
        Component title = null;
        if (json.has("display") && json.getAsJsonObject("display").has("title")) {
            JsonElement t = json.getAsJsonObject("display").get("title");
            // Only a plain string, or an object's translate or text key, gives a title; other
            // component forms, which the game reads, leave the title null here, and styling is
            // dropped.
            if (t.isJsonPrimitive()) {
                title = Component.literal(t.getAsString());
            } else if (t.isJsonObject() && t.getAsJsonObject().has("translate")) {
                title = Component.translatable(t.getAsJsonObject().get("translate").getAsString());
            } else if (t.isJsonObject() && t.getAsJsonObject().has("text")) {
                title = Component.literal(t.getAsJsonObject().get("text").getAsString());
            }
        }
        return new Advancement(List.copyOf(criteria), title);
    }
}
