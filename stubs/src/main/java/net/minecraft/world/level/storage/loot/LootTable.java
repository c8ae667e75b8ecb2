// Stand-in for Minecraft's LootTable (plain: data/<ns>/loot_tables/<path>.json read through the
// server's resource manager; each pool rolls its weighted "minecraft:item" entries, counts from
// "minecraft:set_count"; conditions and other functions are not modelled).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private record Entry(Item item, int weight, int min, int max) {}

    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {}

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** The table named id (data/<ns>/loot_tables/<path>.json), or EMPTY when there is none. */
    public static LootTable load(ResourceManager resources, ResourceLocation id) {
        if (resources == null || id == null) return EMPTY;
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "loot_tables/" + id.m_135815_() + ".json");
        Optional<Resource> resource = resources.m_213713_(file);
        if (resource.isEmpty()) return EMPTY;
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            if (root.has("pools")) for (JsonElement poolElement : root.getAsJsonArray("pools")) {
                JsonObject pool = poolElement.getAsJsonObject();
                int[] rolls = range(pool.get("rolls"), 1);
                List<Entry> entries = new ArrayList<>();
                if (pool.has("entries")) for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    // Entries of any other type, empty ones included, are skipped and add no
                    // weight, whereas Minecraft keeps their weight in the draw: an item beside an
                    // empty entry of equal weight drops on every roll here but on half of them in
                    // Minecraft.
                    if (!"minecraft:item".equals(entry.get("type").getAsString()) && !"item".equals(entry.get("type").getAsString())) continue;
                    Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                    int[] count = {1, 1};
                    if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                        JsonObject f = function.getAsJsonObject();
                        String name = f.get("function").getAsString();
                        if (name.equals("minecraft:set_count") || name.equals("set_count")) count = range(f.get("count"), 1);
                    }
                    int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    if (item != null && item != Items.f_41852_ && weight > 0) entries.add(new Entry(item, weight, count[0], count[1]));
                }
                pools.add(new Pool(rolls[0], rolls[1], List.copyOf(entries)));
            }
            return new LootTable(List.copyOf(pools));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read loot table " + id, e);
        }
    }

    /** A number, or {"min","max"} (uniform), or {"type":"minecraft:constant","value"}. */
    private static int[] range(JsonElement element, int fallback) {
        if (element == null) return new int[] {fallback, fallback};
        if (element.isJsonPrimitive()) {
            int value = (int) Math.floor(element.getAsDouble());
            return new int[] {value, value};
        }
        // Other number providers, such as binomial, give the fallback or the min here, unlike
        // Minecraft, which samples them.
        JsonObject object = element.getAsJsonObject();
        if (object.has("value")) {
            int value = (int) Math.floor(object.get("value").getAsDouble());
            return new int[] {value, value};
        }
        int min = object.has("min") ? (int) Math.floor(object.get("min").getAsDouble()) : fallback;
        int max = object.has("max") ? (int) Math.floor(object.get("max").getAsDouble()) : min;
        return new int[] {min, Math.max(min, max)};
    }

    /** getRandomItems: rolls every pool and hands each dropped stack to output. */
    public void getRandomItems(RandomSource random, Consumer<ItemStack> output) {
        for (Pool pool : pools) {
            if (pool.entries().isEmpty()) continue;
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            int rolls = pool.minRolls() + random.m_188503_(pool.maxRolls() - pool.minRolls() + 1);
            for (int roll = 0; roll < rolls; roll++) {
                int pick = random.m_188503_(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick >= 0) continue;
                    int count = entry.min() + random.m_188503_(entry.max() - entry.min() + 1);
                    // A count above the item's stack size goes out as one oversized stack, whereas
                    // Minecraft splits such a stack into stacks of legal size.
                    if (count > 0) output.accept(new ItemStack(entry.item(), count));
                    break;
                }
            }
        }
    }
}
