// Stand-in launcher part: reads the mod's metadata from the classpath (fabric.mod.json, META-INF/mods.toml) and finds
// the classes that carry Forge's annotations.
package net.minecraft.server.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ModMetadata {
    private ModMetadata() {
    }

    private static ClassLoader loader() {
        return ModMetadata.class.getClassLoader();
    }

    private static String readResource(String name) {
        try (InputStream in = loader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("No " + name + " on the classpath");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The class names of one kind of entrypoint ("main", "client", ...) in fabric.mod.json. */
    public static List<String> fabricEntrypoints(String kind) {
        JsonObject json;
        try (InputStream in = loader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> out = new ArrayList<>();
        JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        if (!entrypoints.has(kind)) return out;
        JsonArray list = entrypoints.getAsJsonArray(kind);
        for (JsonElement e : list) {
            // An object entry's "adapter" is ignored here, where Fabric Loader hands the value to
            // the named language adapter.
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    /** The modId of each [[mods]] entry of META-INF/mods.toml. */
    public static List<String> forgeModIds() {
        List<String> ids = new ArrayList<>();
        boolean inMods = false;
        // Only a double-quoted modId at the start of a line counts here, where Forge's TOML parser
        // also reads single-quoted strings.
        Pattern modId = Pattern.compile("^modId\\s*=\\s*\"([^\"]*)\"");
        for (String raw : readResource("META-INF/mods.toml").split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                inMods = line.equals("[[mods]]");
                continue;
            }
            Matcher m = modId.matcher(line);
            if (inMods && m.find()) ids.add(m.group(1));
        }
        if (ids.isEmpty()) throw new IllegalStateException("META-INF/mods.toml names no [[mods]] modId");
        return ids;
    }

    /** Names of the classes on the classpath whose class file mentions the given type descriptor. */
    public static List<String> classesMentioning(String descriptor) {
        byte[] needle = descriptor.getBytes(StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        for (String file : resourceNames(Pattern.compile(".*\\.class"))) {
            try (InputStream in = loader().getResourceAsStream(file)) {
                if (in != null && contains(in.readAllBytes(), needle)) out.add(className(file));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        return out;
    }

    /** Names of the files on the classpath (folders and jars) whose path matches the pattern, in name order. */
    public static List<String> resourceNames(Pattern name) {
        List<String> out = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        files.map(file -> path.relativize(file).toString().replace('\\', '/')).filter(name.asMatchPredicate()).forEach(out::add);
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        zip.stream().map(ZipEntry::getName).filter(name.asMatchPredicate()).forEach(out::add);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan " + entry, e);
            }
        }
        out.sort(null);
        return out;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** Loads a class without running its static initialiser (null when it cannot be linked). */
    public static Class<?> peek(String name) {
        try {
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
