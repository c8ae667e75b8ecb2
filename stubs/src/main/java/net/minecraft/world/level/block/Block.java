// Stand-in for Minecraft's Block (state definition, default state, the placement/break callbacks; plain).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    /** box: a shape given in pixels (0..16). */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** popResource: drops the stack as an item entity at the block's centre (server only). */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        // Exact centre, no doTileDrops check or pickup delay; Minecraft jitters the drop by up to
        // a quarter block.
        ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(item);
    }

    /** The block's loot table id, blocks/<path> in the block's namespace, or null when it has none. */
    public ResourceLocation getLootTable() {
        ResourceLocation id = registryId();
        // Null here without a table; Minecraft returns the empty loot table id.
        if (id == null || !properties.hasLootTable()) return null;
        return new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }

    /** dropResources: the block's loot table dropped at pos (server only). */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level.f_46443_ || level.m_7654_() == null) return;
        // Only the random source reaches the table; Minecraft also passes tool, position and block
        // entity.
        net.minecraft.world.level.storage.loot.LootTable.load(level.m_7654_().m_177941_(), state.m_60734_().getLootTable())
                .getRandomItems(level.f_46441_, stack -> m_49840_(level, pos, stack));
    }

    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** playerWillDestroy */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = registryId();
            if (id == null) return "block.unregistered";
            descriptionId = "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getName */
    public MutableComponent m_49954_() {
        return Component.m_237115_(getDescriptionId());
    }

    /** The id this block is registered under, or null when it is not registered (yet). */
    public ResourceLocation registryId() {
        return BuiltInRegistries.f_256975_.getResourceKey(this).map(key -> key.m_135782_()).orElse(null);
    }

    @Override
    public String toString() {
        ResourceLocation id = registryId();
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
