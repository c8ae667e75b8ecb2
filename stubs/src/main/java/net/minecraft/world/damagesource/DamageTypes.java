// Stand-in for Minecraft's DamageTypes (keys of the vanilla damage types; also their registry, with data-pack damage types found on the classpath).
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    private DamageTypes() {}

    /** IN_FIRE */
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire");
    /** ON_FIRE */
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
    /** LAVA */
    public static final ResourceKey<DamageType> f_268546_ = key("lava");
    /** HOT_FLOOR */
    public static final ResourceKey<DamageType> f_268434_ = key("hot_floor");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> FIREBALL = key("fireball");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");

    private static MappedRegistry<DamageType> registry;

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id));
    }

    /** The damage-type registry: the vanilla types, their tags, and every data/<ns>/damage_type/*.json on the classpath. */
    public static synchronized MappedRegistry<DamageType> registry() {
        if (registry == null) {
            MappedRegistry<DamageType> reg = new MappedRegistry<>(Registries.f_268580_);
            bootstrap(reg);
            loadDataPacks(reg);
            registry = reg;
        }
        return registry;
    }

    private static void bootstrap(MappedRegistry<DamageType> reg) {
        // Only these twenty vanilla types are built in here, while Minecraft defines many more, so
        // any other vanilla key exists only if a data pack on the classpath provides it.
        add(reg, f_268631_, "inFire", 0.1F);
        add(reg, f_268468_, "onFire", 0.0F);
        add(reg, f_268546_, "lava", 0.1F);
        add(reg, f_268434_, "hotFloor", 0.1F);
        add(reg, IN_WALL, "inWall", 0.0F);
        add(reg, DROWN, "drown", 0.0F);
        add(reg, STARVE, "starve", 0.0F);
        add(reg, FALL, "fall", 0.0F);
        DamageType outOfWorld = add(reg, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F);
        add(reg, GENERIC, "generic", 0.0F);
        add(reg, MAGIC, "magic", 0.0F);
        add(reg, WITHER, "wither", 0.0F);
        add(reg, MOB_ATTACK, "mob", 0.1F);
        add(reg, PLAYER_ATTACK, "player", 0.1F);
        DamageType arrow = add(reg, ARROW, "arrow", 0.1F);
        DamageType mobProjectile = add(reg, MOB_PROJECTILE, "mob", 0.1F);
        DamageType thrown = add(reg, THROWN, "thrown", 0.1F);
        DamageType fireball = add(reg, FIREBALL, "fireball", 0.1F);
        // Gets the default scaling when_caused_by_living_non_player, where Minecraft's explosion
        // type scales always.
        add(reg, EXPLOSION, "explosion", 0.1F);
        DamageType genericKill = add(reg, GENERIC_KILL, "genericKill", 0.0F);
        reg.addToTag(DamageTypeTags.f_268524_, arrow, mobProjectile, thrown, fireball);
        reg.addToTag(DamageTypeTags.f_268738_, outOfWorld, genericKill);
    }

    private static DamageType add(MappedRegistry<DamageType> reg, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        return reg.register(key.m_135782_(), new DamageType(msgId, exhaustion));
    }

    private static final Pattern DATA_FILE = Pattern.compile("data/([a-z0-9_.-]+)/damage_type/([a-z0-9_./-]+)\\.json");

    /** Registers the damage types that data packs on the classpath define (data/<ns>/damage_type/<id>.json). */
    private static void loadDataPacks(MappedRegistry<DamageType> reg) {
        ClassLoader loader = DamageTypes.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dataDir = Paths.get(url.toURI());
                    Path root = dataDir.getParent();
                    try (Stream<Path> files = Files.walk(dataDir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String name = root.relativize(file).toString().replace('\\', '/');
                            try (InputStream in = Files.newInputStream(file)) {
                                read(reg, name, in);
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    String jarPath = URLDecoder.decode(path.substring("file:".length(), path.indexOf('!')), StandardCharsets.UTF_8);
                    try (JarFile jar = new JarFile(jarPath)) {
                        List<JarEntry> entries = jar.stream().toList();
                        for (JarEntry entry : entries) {
                            if (entry.isDirectory()) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                read(reg, entry.getName(), in);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the damage types of the data packs", e);
        }
    }

    private static void read(MappedRegistry<DamageType> reg, String name, InputStream in) throws java.io.IOException {
        Matcher m = DATA_FILE.matcher(name);
        if (!m.matches()) return;
        ResourceLocation id = new ResourceLocation(m.group(1), m.group(2));
        // The first file found for an id wins and never replaces a type already registered,
        // bootstrap types included. In Minecraft, a later data pack in the pack order overrides
        // earlier definitions, vanilla ones too.
        if (reg.m_7804_(id)) return;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String msgId = json.get("message_id").getAsString();
            // A missing exhaustion becomes 0 and a missing scaling becomes never, while
            // Minecraft's damage-type codec requires both fields.
            float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
            String scaling = json.has("scaling") ? json.get("scaling").getAsString() : "never";
            reg.register(id, new DamageType(msgId, scaling, exhaustion));
        }
    }
}
