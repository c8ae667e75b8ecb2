// Stand-in launcher part: Forge's biome modifiers (data/<namespace>/forge/biome_modifier/*.json) applied to the biomes at
// server start; only forge:add_spawns changes anything here (the stand-in world generates no features).
package net.minecraft.server.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

final class ForgeBiomeModifiers {
    private ForgeBiomeModifiers() {
    }

    /** forge:add_spawns: each spawner joins, under its entity type's category, the biomes the "biomes" field names. */
    static void apply() {
        // Modifiers are read here as files on the classpath, where Forge reads them from the
        // server's datapack registry.
        for (String file : ModMetadata.resourceNames(Pattern.compile("data/[^/]+/forge/biome_modifier/[^/]+\\.json"))) {
            JsonObject modifier;
            try (InputStream in = ForgeBiomeModifiers.class.getClassLoader().getResourceAsStream(file)) {
                modifier = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (!modifier.get("type").getAsString().equals("forge:add_spawns")) continue;
            JsonElement spawners = modifier.get("spawners");
            for (ResourceLocation id : Biome.REGISTRY.m_6566_()) {
                Holder.Reference<Biome> biome = Biome.REGISTRY.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, id));
                if (!names(modifier.get("biomes"), biome)) continue;
                for (JsonElement element : spawners.isJsonArray() ? spawners.getAsJsonArray().asList() : List.of(spawners)) {
                    JsonObject spawner = element.getAsJsonObject();
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(spawner.get("type").getAsString()));
                    biome.m_203334_().getMobSettings().addSpawn(type.getCategory(), new MobSpawnSettings.SpawnerData(type,
                            spawner.get("weight").getAsInt(), spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt()));
                }
            }
        }
    }

    /** A biome id, a "#" biome tag or a list of ids, as a biome holder set is written. */
    private static boolean names(JsonElement biomes, Holder.Reference<Biome> biome) {
        if (biomes.isJsonArray()) return biomes.getAsJsonArray().asList().stream().anyMatch(element -> names(element, biome));
        // A "biomes" value written as a JSON object, which Forge's holder set codec accepts, makes
        // getAsString throw here.
        String id = biomes.getAsString();
        return id.startsWith("#") ? biome.m_203656_(TagKey.create(Registries.f_256952_, new ResourceLocation(id.substring(1))))
                : biome.key().m_135782_().equals(new ResourceLocation(id));
    }
}
