// Stand-in for Minecraft's Items (the vanilla items the mod reads, registered under their real ids; block items wrap the registered block when there is one).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.List;

/**
 * Only the ids named in this class are registered, whereas the game's own Items registers every
 * vanilla item.
 */
public class Items {
    private static final Block BLOCKS_LOADED = Blocks.f_50016_;

    /** AIR */
    public static final Item f_41852_ = block("air", new Item.Properties());
    /** GRASS_BLOCK */
    public static final Item f_42276_ = block("grass_block", new Item.Properties());
    /** COBBLESTONE */
    public static final Item f_42594_ = block("cobblestone", new Item.Properties());
    /** OAK_LOG */
    public static final Item f_41837_ = block("oak_log", new Item.Properties());
    /** OAK_SAPLING */
    public static final Item f_42799_ = block("oak_sapling", new Item.Properties());
    /** HAY_BLOCK */
    public static final Item f_42129_ = block("hay_block", new Item.Properties());
    /** CHEST */
    public static final Item f_42009_ = block("chest", new Item.Properties());
    /** BARREL */
    public static final Item f_42768_ = block("barrel", new Item.Properties());
    /** CRAFTING_TABLE */
    public static final Item f_41960_ = block("crafting_table", new Item.Properties());
    /** FURNACE */
    public static final Item f_41962_ = block("furnace", new Item.Properties());
    /** ANVIL */
    public static final Item f_42146_ = block("anvil", new Item.Properties());
    /** HOPPER */
    public static final Item f_42155_ = block("hopper", new Item.Properties());
    /** REDSTONE_TORCH */
    public static final Item f_41978_ = block("redstone_torch", new Item.Properties());
    /** BARRIER */
    public static final Item f_42127_ = block("barrier", new Item.Properties());
    /** LIGHT_GRAY_STAINED_GLASS_PANE */
    public static final Item f_42184_ = block("light_gray_stained_glass_pane", new Item.Properties());
    /** RED_BED */
    public static final Item f_42570_ = block("red_bed", new Item.Properties().m_41487_(1));
    /** RED_BANNER */
    public static final Item f_42727_ = block("red_banner", new Item.Properties().m_41487_(16));
    /** ENDER_CHEST */
    public static final Item f_42108_ = block("ender_chest", new Item.Properties());
    /** LODESTONE */
    public static final Item f_42790_ = block("lodestone", new Item.Properties());
    /** CAKE */
    public static final Item f_42502_ = block("cake", new Item.Properties().m_41487_(1));

    /** PAPER */
    public static final Item f_42516_ = item("paper", new Item(new Item.Properties()));
    /** BOOK */
    public static final Item f_42517_ = item("book", new Item(new Item.Properties()));
    /** WRITABLE_BOOK */
    public static final Item f_42614_ = item("writable_book", new Item(new Item.Properties().m_41487_(1)));
    /** MAP (empty map) */
    public static final Item f_42676_ = item("map", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = item("filled_map", new MapItem(new Item.Properties()));
    /** COMPASS */
    public static final Item f_42522_ = item("compass", new CompassItem(new Item.Properties()));
    /** CLOCK */
    public static final Item f_42524_ = item("clock", new Item(new Item.Properties()));
    /** ARROW */
    public static final Item f_42412_ = item("arrow", new Item(new Item.Properties()));
    /** IRON_SHOVEL */
    public static final Item f_42384_ = item("iron_shovel", new Item(new Item.Properties().m_41503_(250)));
    /** IRON_PICKAXE */
    public static final Item f_42385_ = item("iron_pickaxe", new PickaxeItem(new Item.Properties().m_41503_(250)));
    /** SHEARS */
    public static final Item f_42574_ = item("shears", new Item(new Item.Properties().m_41503_(238)));
    /** WHEAT_SEEDS */
    public static final Item f_42404_ = item("wheat_seeds", new Item(new Item.Properties()));
    /** WHEAT */
    public static final Item f_42405_ = item("wheat", new Item(new Item.Properties()));
    /** DIAMOND */
    public static final Item f_42415_ = item("diamond", new Item(new Item.Properties()));
    /** GOLD_INGOT */
    public static final Item f_42417_ = item("gold_ingot", new Item(new Item.Properties()));
    /** GOLD_NUGGET */
    public static final Item f_42587_ = item("gold_nugget", new Item(new Item.Properties()));
    /** EMERALD */
    public static final Item f_42616_ = item("emerald", new Item(new Item.Properties()));
    /** GOLDEN_APPLE */
    public static final Item f_42436_ = item("golden_apple", new Item(new Item.Properties()
            .m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(1.2F).m_38767_())));
    /** WATER_BUCKET */
    public static final Item f_42447_ = item("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** SNOWBALL */
    public static final Item f_42452_ = item("snowball", new Item(new Item.Properties().m_41487_(16)));
    /** RED_DYE */
    public static final Item f_42497_ = item("red_dye", new Item(new Item.Properties()));
    /** GRAY_DYE */
    public static final Item f_42490_ = item("gray_dye", new Item(new Item.Properties()));
    /** LIME_DYE */
    public static final Item f_42540_ = item("lime_dye", new Item(new Item.Properties()));
    /** BONE_MEAL */
    public static final Item f_42499_ = item("bone_meal", new Item(new Item.Properties()));
    /** SLIME_BALL */
    public static final Item f_42518_ = item("slime_ball", new Item(new Item.Properties()));
    /** GLOWSTONE_DUST */
    public static final Item f_42525_ = item("glowstone_dust", new Item(new Item.Properties()));
    /** ENDER_PEARL */
    public static final Item f_42584_ = item("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    /** ENDER_EYE */
    public static final Item f_42545_ = item("ender_eye", new Item(new Item.Properties()));
    /** EXPERIENCE_BOTTLE */
    public static final Item f_42612_ = item("experience_bottle", new Item(new Item.Properties()));
    /** LEAD */
    public static final Item f_42655_ = item("lead", new Item(new Item.Properties()));
    /** NAME_TAG */
    public static final Item f_42656_ = item("name_tag", new Item(new Item.Properties()));
    /** NETHER_STAR */
    public static final Item f_42686_ = item("nether_star", new Item(new Item.Properties()));

    static {
        // Items the mod names only by id (its data files, composed ids): plain, nothing of their own.
        for (String id : List.of("blast_furnace", "smoker", "smithing_table", "lightning_rod", "white_wool", "sand", "glass", "torch",
                "spruce_sapling", "spruce_log", "birch_sapling", "birch_log", "jungle_sapling", "jungle_log", "acacia_sapling",
                "acacia_log", "dark_oak_sapling", "dark_oak_log", "mangrove_propagule", "mangrove_log", "cherry_sapling", "cherry_log",
                "crimson_fungus", "crimson_stem", "warped_fungus", "warped_stem")) {
            block(id, new Item.Properties());
        }
        for (String id : List.of("apple", "bread", "carrot", "potato", "baked_potato", "sweet_berries", "beetroot_seeds", "beetroot",
                "beef", "cooked_beef", "bone", "stick", "coal", "charcoal", "redstone", "lapis_lazuli", "copper_ingot", "iron_ingot",
                "raw_gold", "raw_iron")) {
            item(id, new Item(new Item.Properties()));
        }
        item("egg", new Item(new Item.Properties().m_41487_(16)));
    }

    private static Item item(String id, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", id), item);
    }

    /** A block item for the registered block of that id, or a plain item when no such block is registered. */
    private static Item block(String id, Item.Properties properties) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        // Without a registered block of that id, the item is a plain Item that places nothing. In
        // the game, each of these ids except air is a block item, and the bed and banner are a
        // BedItem and a BannerItem.
        if (!id.equals("air") && BuiltInRegistries.f_256975_.m_7804_(key)) {
            return item(id, new BlockItem(BuiltInRegistries.f_256975_.m_7745_(key), properties));
        }
        return item(id, new Item(properties));
    }
}
