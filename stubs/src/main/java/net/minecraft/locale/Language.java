// Stand-in for Minecraft's Language (en_us table from every assets/*/lang/en_us.json on the classpath).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Merges en_us.json from every namespace on the class path, with later files overwriting equal
 * keys, whereas Minecraft's default language reads only its own en_us.json.
 */
public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) { this.table = table; }

    /** getInstance */
    public static Language m_128107_() {
        Language lang = instance;
        if (lang == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                lang = instance;
            }
        }
        return lang;
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
    public boolean has(String key) { return table.containsKey(key); }

    /** Reads every assets/NAMESPACE/lang/en_us.json found on the class path (directories and jars). */
    public static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        Set<String> roots = new LinkedHashSet<>();
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(File.pathSeparator)) if (!entry.isEmpty()) roots.add(entry);
        try {
            Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) roots.add(new File(url.toURI()).getParentFile().getPath());
            }
        } catch (Exception ignored) {
            // class path entries are enough
        }
        for (String root : roots) {
            File f = new File(root);
            try {
                if (f.isDirectory()) readDirectory(f, table);
                else if (f.isFile()) readJar(f, table);
            } catch (IOException ignored) {
                // unreadable entry: skip it
            }
        }
        return new Language(table);
    }

    private static void readDirectory(File root, Map<String, String> table) throws IOException {
        File[] namespaces = new File(root, "assets").listFiles(File::isDirectory);
        if (namespaces == null) return;
        for (File ns : namespaces) {
            File lang = new File(ns, "lang/en_us.json");
            if (lang.isFile()) {
                try (InputStream in = new java.io.FileInputStream(lang)) { read(in, table); }
            }
        }
    }

    private static void readJar(File jar, Map<String, String> table) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (LANG_FILE.matcher(e.getName()).matches()) {
                    try (InputStream in = zip.getInputStream(e)) { read(in, table); }
                }
            }
        }
    }

    public static void read(InputStream in, Map<String, String> table) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (!root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // Values are kept exactly as written, and non-primitive values are skipped;
                // Minecraft rewrites %d and %f style placeholders to %s when loading and rejects
                // values that are not strings.
                if (e.getValue().isJsonPrimitive()) table.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (RuntimeException bad) {
            throw new IOException("Bad language file", bad);
        }
    }
}
