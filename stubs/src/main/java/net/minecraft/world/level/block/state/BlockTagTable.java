// Stand-in helper (no Minecraft counterpart): block tag membership for BlockState.is(TagKey).
// Tags come from data/<ns>/tags/blocks/<path>.json files on the classpath (ids and #tag references);
// minecraft:leaves and minecraft:logs also hold the registered blocks named *_leaves and *_log/_wood/_stem/_hyphae.
package net.minecraft.world.level.block.state;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

final class BlockTagTable {
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();

    private BlockTagTable() {
    }

    static boolean contains(TagKey<Block> tag, Block block) {
        ResourceLocation id = block.registryId();
        if (id == null) return false;
        return resolve(tag.location(), new HashSet<>()).contains(id);
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> known = TAGS.get(tag);
        if (known != null) return known;
        Set<ResourceLocation> members = new HashSet<>();
        if (!visiting.add(tag)) return members;
        String path = tag.m_135815_();
        if ("minecraft".equals(tag.m_135827_()) && (path.equals("leaves") || path.equals("logs"))) {
            for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) {
                String p = id.m_135815_();
                boolean match = path.equals("leaves") ? p.endsWith("_leaves")
                        : p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_stem") || p.endsWith("_hyphae");
                if (match) members.add(id);
            }
        }
        String file = "data/" + tag.m_135827_() + "/tags/blocks/" + path + ".json";
        try {
            Enumeration<URL> urls = BlockTagTable.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (root.has("replace") && root.get("replace").getAsBoolean()) members.clear();
                    if (!root.has("values")) continue;
                    for (JsonElement value : root.getAsJsonArray("values")) {
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        // Minecraft's tag loader fails on a missing required entry and skips
                        // optional ones, while this stub ignores the required flag, keeps unknown
                        // ids and resolves a tag with no file to an empty set.
                        if (entry.startsWith("#")) members.addAll(resolve(new ResourceLocation(entry.substring(1)), visiting));
                        else members.add(new ResourceLocation(entry));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read block tag " + tag + ": " + e.getMessage(), e);
        }
        TAGS.put(tag, members);
        return members;
    }
}
