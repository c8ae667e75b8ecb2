// Stand-in for Minecraft's BlockBehaviour (block properties and the overridable block callbacks, plain defaults).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    // ---- callbacks the mod's blocks override (SRG names), plain default bodies ----

    /** use */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: a block entity goes away when its block is replaced by another block. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.hasBlockEntity() && !state.m_60713_(newState.m_60734_())) {
            level.removeBlockEntity(pos);
        }
    }

    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
    }

    /** getShape */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** getCollisionShape */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    /** getOcclusionShape */
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude ? m_5940_(state, level, pos, CollisionContext.m_82749_()) : Shapes.m_83040_();
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** rotate */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    /** mirror */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public MapColor defaultMapColor() { return properties.mapColor; }

    // ---- Properties ----

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean noLootTable;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean dynamicShape;
        SoundType soundType = SoundType.f_56742_;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** copy: every setting of another block's properties. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.noLootTable = source.noLootTable;
            copy.isAir = source.isAir;
            copy.replaceable = source.replaceable;
            copy.liquid = source.liquid;
            copy.dynamicShape = source.dynamicShape;
            copy.soundType = source.soundType;
            copy.mapColor = source.mapColor;
            copy.lightEmission = source.lightEmission;
            return copy;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** dynamicShape: the shape depends on more than the state (e.g. a block entity). */
        public Properties m_60988_() {
            this.dynamicShape = true;
            return this;
        }

        /** noCollission (also stops occluding) */
        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** noLootTable */
        public Properties m_222994_() {
            this.noLootTable = true;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties instabreak() {
            return m_60913_(0.0F, 0.0F);
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public boolean hasLootTable() { return !noLootTable; }
    }

    // ---- BlockStateBase ----

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        /** getBlock */
        public Block m_60734_() { return owner; }

        /** is(Block) */
        public boolean m_60713_(Block block) { return owner == block; }

        /** is(TagKey) */
        public boolean m_204336_(TagKey<Block> tag) {
            // Minecraft answers this from the tags bound to the block's registry holder when data
            // is loaded, while this stub asks the registry and then falls back to tag files read
            // from the classpath.
            return BuiltInRegistries.f_256975_.isInTag(tag, owner) || BlockTagTable.contains(tag, owner);
        }

        /** isAir */
        public boolean m_60795_() { return owner.properties.isAir; }

        /** getFluidState */
        public FluidState m_60819_() { return owner.getFluidState(asState()); }

        /** canBeReplaced */
        public boolean m_247087_() { return owner.properties.replaceable; }

        /** isSolid: solid unless air, liquid, replaceable or without collision. */
        public boolean m_280296_() {
            Properties p = owner.properties;
            // Minecraft derives isSolid from the state's collision shape, where bounds that are
            // large enough or reach full height count as solid and force-solid settings override
            // that, rather than from these flags, so a block with a thin collision box can be
            // solid here and not in the game.
            return !p.isAir && !p.liquid && !p.replaceable && p.hasCollision;
        }

        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        /** getMapColor */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) { return owner.defaultMapColor(); }

        /** getCollisionShape */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return m_60742_(level, pos, CollisionContext.m_82749_());
        }

        /** getCollisionShape */
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.m_5939_(asState(), level, pos, context);
        }

        /** isFaceSturdy: the collision shape covers the whole face on that side. */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape shape = m_60812_(level, pos);
            if (shape.m_83281_()) return false;
            List<AABB> boxes = shape.m_83299_();
            final double e = 1.0E-7;
            // Each box is tested alone and must both reach the face and span it fully, e.g. a box
            // running 0..1 on x and z with its top at y 1 covers UP. A face covered only by two
            // half boxes gives false here, while Minecraft merges the support shape's boxes before
            // comparing the face with a full block.
            for (AABB box : boxes) {
                boolean touches = switch (face) {
                    case DOWN -> box.f_82289_ <= e;
                    case UP -> box.f_82292_ >= 1 - e;
                    case NORTH -> box.f_82290_ <= e;
                    case SOUTH -> box.f_82293_ >= 1 - e;
                    case WEST -> box.f_82288_ <= e;
                    case EAST -> box.f_82291_ >= 1 - e;
                };
                boolean fullX = box.f_82288_ <= e && box.f_82291_ >= 1 - e;
                boolean fullY = box.f_82289_ <= e && box.f_82292_ >= 1 - e;
                boolean fullZ = box.f_82290_ <= e && box.f_82293_ >= 1 - e;
                boolean covers = switch (face.m_122434_()) {
                    case X -> fullY && fullZ;
                    case Y -> fullX && fullZ;
                    case Z -> fullX && fullY;
                };
                if (touches && covers) return true;
            }
            return false;
        }

        /** rotate */
        public BlockState m_60717_(Rotation rotation) { return owner.m_6843_(asState(), rotation); }

        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(asState(), level, hit.m_82425_(), player, hand, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
            owner.onPlace(asState(), level, pos, oldState, moved);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
            owner.m_6810_(asState(), level, pos, newState, moved);
        }

        /** Sets a property given by name and value text (as read from NBT); unknown names or values change nothing. */
        public BlockState withPropertyString(String name, String value) {
            for (Property<?> property : getProperties()) {
                if (property.getName().equals(name)) return withParsed(property, value);
            }
            return asState();
        }

        private <T extends Comparable<T>> BlockState withParsed(Property<T> property, String value) {
            return property.getValue(value).map(v -> m_61124_(property, v)).orElse(asState());
        }

        protected abstract BlockState asState();
    }
}
