// Stand-in for Minecraft 1.21.1 language table: only what the calsavan mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.fml.loading.ClasspathResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** en_us table from every assets/<namespace>/lang/en_us.json on the class path. */
public final class Language {
    private static Map<String, String> table;

    private Language() {}

    public static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> t = new HashMap<>();
            for (String path : ClasspathResources.find("assets", "assets/[^/]+/lang/en_us\\.json")) {
                try (InputStream in = ClasspathResources.loader().getResourceAsStream(path)) {
                    if (in != null) load(in, t);
                } catch (IOException e) {
                    throw new UncheckedIOException("reading " + path, e);
                }
            }
            table = t;
        }
        return table;
    }

    private static void load(InputStream in, Map<String, String> t) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                t.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    /** The translation of key with %s / %n$s filled from args; the key itself when absent. */
    public static String translate(String key, Object... args) {
        String pattern = table().get(key);
        if (pattern == null) return key;
        StringBuilder sb = new StringBuilder();
        int next = 0;
        // A %s or %n$s with no matching argument gives empty text here, and an unsupported %
        // sequence is copied as it stands; in the game either case makes the whole translation
        // show its raw pattern instead.
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                sb.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                sb.append('%');
                i++;
            } else if (d == 's') {
                sb.append(arg(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    sb.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String arg(Object[] args, int i) {
        if (args == null || i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }
}
