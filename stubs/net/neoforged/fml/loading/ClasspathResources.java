// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

// Host-internal: finds files on the class path (class folders and jars) by their resource path.
public final class ClasspathResources {
    private ClasspathResources() {}

    public static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClasspathResources.class.getClassLoader();
    }

    // Resource paths (like "data/ns/curios/entities/x.json") under dir, in every class path root,
    // whose whole path matches regex. Sorted, without duplicates.
    public static List<String> find(String dir, String regex) {
        Pattern pattern = Pattern.compile(regex);
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader().getResources(dir);
            while (roots.hasMoreElements()) {
                for (String path : listUnder(roots.nextElement(), dir)) {
                    if (pattern.matcher(path).matches() && !found.contains(path)) {
                        found.add(path);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Collections.sort(found);
        return found;
    }

    // Every file path below dirUrl (the URL of resource directory dir), as resource paths.
    public static List<String> listUnder(URL dirUrl, String dir) throws IOException {
        String prefix = dir.isEmpty() || dir.endsWith("/") ? dir : dir + "/";
        List<String> out = new ArrayList<>();
        if ("file".equals(dirUrl.getProtocol())) {
            Path base;
            try {
                base = Path.of(dirUrl.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (!Files.isDirectory(base)) {
                return out;
            }
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).forEach(p -> {
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    out.add(prefix + rel);
                });
            }
        } else if ("jar".equals(dirUrl.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) dirUrl.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        out.add(entry.getName());
                    }
                }
            }
        }
        return out;
    }

    // The URL of the class path root that holds the given resource (file or jar), or null.
    public static URL rootOf(URL resourceUrl, String resourcePath) throws IOException {
        String s = resourceUrl.toString();
        if (!s.endsWith(resourcePath)) {
            return null;
        }
        return new URL(s.substring(0, s.length() - resourcePath.length()));
    }
}
