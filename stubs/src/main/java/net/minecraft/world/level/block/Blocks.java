// Stand-in for Minecraft's Blocks (the vanilla blocks the mod and the stand-ins use, registered under their real ids).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.List;

public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(props().noCollission().air().replaceable()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(solid(MapColor.STONE, 1.5F, 6.0F).m_60999_()));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(solid(MapColor.GRASS, 0.6F, 0.6F).m_60918_(SoundType.f_56740_)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(solid(MapColor.DIRT, 0.5F, 0.5F).m_60918_(SoundType.GRAVEL)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(solid(MapColor.DIRT, 0.5F, 0.5F).m_60918_(SoundType.GRAVEL)));
    /** LODESTONE (the loader entry classes copy its properties) */
    public static final Block f_50729_ = register("lodestone", new Block(solid(MapColor.METAL, 3.5F, 3.5F).m_60999_()));
    /** PODZOL */
    public static final Block f_50599_ = register("podzol", new Block(solid(MapColor.PODZOL, 0.5F, 0.5F).m_60918_(SoundType.GRAVEL)));
    /** MYCELIUM */
    public static final Block f_50195_ = register("mycelium", new Block(solid(MapColor.COLOR_PURPLE, 0.6F, 0.6F).m_60918_(SoundType.f_56740_)));
    public static final Block BEDROCK = register("bedrock", new Block(solid(MapColor.STONE, -1.0F, 3600000.0F).m_222994_()));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.WATER,
            props().mapColor(MapColor.WATER).noCollission().m_60978_(100.0F).replaceable().liquid().m_222994_()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            props().mapColor(MapColor.FIRE).noCollission().m_60978_(100.0F).replaceable().liquid().m_222994_().lightLevel(s -> 15)));
    /** SAND */
    public static final Block f_49992_ = register("sand", new Block(solid(MapColor.SAND, 0.5F, 0.5F).m_60918_(SoundType.SAND)));
    /** RED_SAND */
    public static final Block f_49993_ = register("red_sand", new Block(solid(MapColor.COLOR_ORANGE, 0.5F, 0.5F).m_60918_(SoundType.SAND)));
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(solid(MapColor.STONE, 0.6F, 0.6F).m_60918_(SoundType.GRAVEL)));
    /** GRASS (short grass plant) */
    public static final Block f_50034_ = register("grass", plant(MapColor.PLANT, true));
    /** FERN */
    public static final Block f_50035_ = register("fern", plant(MapColor.PLANT, true));
    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", plant(MapColor.WOOD, true));
    /** SEAGRASS */
    public static final Block f_50037_ = register("seagrass", underwaterPlant(true));
    /** TALL_SEAGRASS */
    public static final Block f_50038_ = register("tall_seagrass", underwaterPlant(true));
    /** OAK_LEAVES */
    public static final Block f_50050_ = register("oak_leaves", leaves());
    /** JUNGLE_LEAVES */
    public static final Block f_50053_ = register("jungle_leaves", leaves());
    /** ACACIA_LEAVES */
    public static final Block f_50054_ = register("acacia_leaves", leaves());
    /** DARK_OAK_LEAVES */
    public static final Block f_50055_ = register("dark_oak_leaves", leaves());
    /** MANGROVE_LEAVES */
    public static final Block f_220838_ = register("mangrove_leaves", leaves());
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(solid(MapColor.SAND, 0.8F, 0.8F).m_60999_()));
    /** WITHER_ROSE */
    public static final Block f_50070_ = register("wither_rose", plant(MapColor.PLANT, false));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new Block(props().mapColor(MapColor.FIRE).noCollission().instabreak()
            .replaceable().lightLevel(s -> 15)));
    /** SOUL_FIRE */
    public static final Block f_50084_ = register("soul_fire", new Block(props().mapColor(MapColor.COLOR_LIGHT_BLUE).noCollission()
            .instabreak().replaceable().lightLevel(s -> 10)));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(props().mapColor(MapColor.WOOD).m_60978_(2.5F).m_60918_(SoundType.f_56736_)));
    /** BARREL */
    public static final Block f_50618_ = register("barrel", new BarrelBlock(props().mapColor(MapColor.WOOD).m_60978_(2.5F).m_60918_(SoundType.f_56736_)));
    /**
     * No light level is set here, while Minecraft's furnace, blast furnace and smoker give off
     * light 13 while lit.
     */
    public static final Block FURNACE = register("furnace", new FurnaceBlock(solid(MapColor.STONE, 3.5F, 3.5F).m_60999_()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new FurnaceBlock(solid(MapColor.STONE, 3.5F, 3.5F).m_60999_()));
    public static final Block SMOKER = register("smoker", new FurnaceBlock(solid(MapColor.WOOD, 3.5F, 3.5F).m_60999_()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(solid(MapColor.WOOD, 2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(solid(MapColor.WOOD, 2.5F, 2.5F).m_60918_(SoundType.f_56736_)));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(props().mapColor(MapColor.COLOR_ORANGE)
            .m_60913_(3.0F, 6.0F).m_60999_().m_60955_().m_60918_(SoundType.f_56743_)) {
        // Only this upright shape exists here, with no facing property, unlike Minecraft's
        // lightning rod, whose shape turns with its facing.
        private final VoxelShape shape = m_49796_(6, 0, 6, 10, 16, 10);
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }
    });
    /** SNOW (layers) */
    public static final Block f_50125_ = register("snow", new Block(props().mapColor(MapColor.SNOW).m_60978_(0.1F)
            .replaceable().m_60918_(SoundType.SNOW)) {
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(BlockStateProperties.LAYERS); }
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return m_49796_(0, 0, 0, 16, state.m_61143_(BlockStateProperties.LAYERS) * 2, 16);
        }
        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            int layers = state.m_61143_(BlockStateProperties.LAYERS);
            return layers <= 1 ? Shapes.m_83040_() : m_49796_(0, 0, 0, 16, (layers - 1) * 2, 16);
        }
    });
    /** ICE */
    public static final Block f_50126_ = register("ice", new Block(solid(MapColor.ICE, 0.5F, 0.5F).m_60955_().m_60918_(SoundType.GLASS)));
    /** SNOW_BLOCK */
    public static final Block f_50127_ = register("snow_block", new Block(solid(MapColor.SNOW, 0.2F, 0.2F).m_60999_().m_60918_(SoundType.SNOW)));
    /** CACTUS */
    public static final Block f_50128_ = register("cactus", new Block(props().mapColor(MapColor.PLANT).m_60978_(0.4F).m_60955_()) {
        private final VoxelShape outline = m_49796_(1, 0, 1, 15, 16, 15);
        private final VoxelShape collision = m_49796_(1, 0, 1, 15, 15, 15);
        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return outline; }
        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return collision; }
    });
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(solid(MapColor.CLAY, 0.6F, 0.6F).m_60918_(SoundType.GRAVEL)));
    /** VINE */
    public static final Block f_50191_ = register("vine", plant(MapColor.PLANT, true));
    /** PACKED_ICE */
    public static final Block f_50354_ = register("packed_ice", new Block(solid(MapColor.ICE, 0.5F, 0.5F).m_60918_(SoundType.GLASS)));
    /** TALL_GRASS */
    public static final Block f_50359_ = register("tall_grass", plant(MapColor.PLANT, true));
    /** LARGE_FERN */
    public static final Block f_50360_ = register("large_fern", plant(MapColor.PLANT, true));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(solid(MapColor.NETHER, 0.5F, 0.5F).m_60999_().lightLevel(s -> 3)));
    /** KELP */
    public static final Block f_50575_ = register("kelp", underwaterPlant(false));
    /** KELP_PLANT */
    public static final Block f_50576_ = register("kelp_plant", underwaterPlant(false));
    /** CAMPFIRE */
    public static final Block f_50683_ = register("campfire", campfire(15));
    /** SOUL_CAMPFIRE */
    public static final Block f_50684_ = register("soul_campfire", campfire(10));
    /** SWEET_BERRY_BUSH */
    public static final Block f_50685_ = register("sweet_berry_bush", plant(MapColor.PLANT, false));
    /** TUFF */
    public static final Block f_152496_ = register("tuff", new Block(solid(MapColor.TERRACOTTA_GRAY, 1.5F, 6.0F).m_60999_()));
    /** CALCITE */
    public static final Block f_152497_ = register("calcite", new Block(solid(MapColor.TERRACOTTA_WHITE, 0.75F, 0.75F).m_60999_()));
    /** POWDER_SNOW */
    public static final Block f_152499_ = register("powder_snow", new Block(props().mapColor(MapColor.SNOW).m_60978_(0.25F)
            .noCollission().m_60918_(SoundType.SNOW)));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(solid(MapColor.DEEPSLATE, 3.0F, 6.0F).m_60999_()
            .m_60918_(SoundType.f_154654_)));
    /** MUD */
    public static final Block f_220864_ = register("mud", new Block(solid(MapColor.TERRACOTTA_CYAN, 0.5F, 0.5F)) {
        private final VoxelShape collision = m_49796_(0, 0, 0, 16, 14, 16);
        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return collision; }
    });
    /** PACKED_MUD */
    public static final Block f_220843_ = register("packed_mud", new Block(solid(MapColor.DIRT, 1.0F, 3.0F)));
    /** PINK_PETALS */
    public static final Block f_271445_ = register("pink_petals", plant(MapColor.PLANT, false));

    static {
        // Blocks the mod names only by id (its data files, composed ids): plain, nothing of their own.
        for (String id : List.of("granite", "diorite", "andesite", "cobbled_deepslate", "red_sandstone", "smooth_sandstone",
                "cut_sandstone", "chiseled_sandstone", "sandstone_stairs", "stone_bricks", "polished_blackstone", "blackstone",
                "basalt", "end_stone", "netherrack", "crimson_nylium", "warped_nylium", "terracotta", "gold_block")) {
            // Each of these gets stone's strength and map color here, unlike Minecraft, where for
            // example netherrack breaks at 0.4 and sandstone_stairs is a stair block with its own
            // shapes and states.
            register(id, new Block(solid(MapColor.STONE, 1.5F, 6.0F).m_60999_()));
        }
        // Soul sand gets no collision override here, unlike Minecraft's, whose collision box is 14
        // pixels high.
        for (String id : List.of("moss_block", "soul_sand", "soul_soil")) register(id, new Block(solid(MapColor.DIRT, 0.5F, 0.5F)));
        register("red_wool", new Block(solid(MapColor.COLOR_RED, 0.8F, 0.8F)));
        for (String id : List.of("glowstone", "sea_lantern")) register(id, new Block(solid(MapColor.SAND, 0.3F, 0.3F).lightLevel(s -> 15)));
        for (String id : List.of("birch_leaves", "spruce_leaves")) register(id, leaves());
        for (String id : List.of("dandelion", "poppy", "azure_bluet", "oxeye_daisy", "cornflower")) register(id, plant(MapColor.PLANT, false));
        // The woods of the mod's grove: sapling (propagule, fungus) and log (stem).
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "crimson", "warped")) {
            boolean nether = wood.equals("crimson") || wood.equals("warped");
            register(wood + (wood.equals("mangrove") ? "_propagule" : nether ? "_fungus" : "_sapling"), plant(MapColor.PLANT, false));
            // Logs and stems are plain blocks here, without the AXIS property of Minecraft's
            // rotated pillar blocks.
            register(wood + (nether ? "_stem" : "_log"), new Block(solid(MapColor.WOOD, 2.0F, 2.0F).m_60918_(SoundType.f_56736_)));
        }
    }

    private Blocks() {
    }

    private static Properties props() {
        return Properties.m_284310_();
    }

    private static Properties solid(MapColor color, float destroyTime, float resistance) {
        return props().mapColor(color).m_60913_(destroyTime, resistance);
    }

    private static Block plant(MapColor color, boolean replaceable) {
        Properties p = props().mapColor(color).noCollission().instabreak().m_60918_(SoundType.f_56740_);
        // Each plant is a plain block here, so tall_grass and large_fern lack the HALF property of
        // Minecraft's double plants, and vine lacks its side properties.
        return new Block(replaceable ? p.replaceable() : p);
    }

    private static Block leaves() {
        // Leaves are plain blocks here, without the DISTANCE and PERSISTENT properties or the
        // decay of Minecraft's LeavesBlock.
        return new Block(props().mapColor(MapColor.PLANT).m_60978_(0.2F).m_60955_().m_60918_(SoundType.f_56740_));
    }

    private static Block underwaterPlant(boolean replaceable) {
        Properties p = props().mapColor(MapColor.WATER).noCollission().instabreak().m_60918_(SoundType.f_56740_);
        return new Block(replaceable ? p.replaceable() : p) {
            @Override public FluidState getFluidState(BlockState state) { return Fluids.WATER.defaultFluidState(); }
        };
    }

    private static Block campfire(int light) {
        // Light stays at the given level here, while Minecraft's campfires take it from their LIT
        // property and give none when put out.
        return new Block(props().mapColor(MapColor.PODZOL).m_60978_(2.0F).m_60955_().lightLevel(s -> light)
                .m_60918_(SoundType.f_56736_)) {
            private final VoxelShape shape = m_49796_(0, 0, 0, 16, 7, 16);
            @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }
        };
    }

    private static Block register(String id, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
