// Stand-in for Minecraft's BlockStateProperties (the shared property constants the mod reads).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** HORIZONTAL_FACING */
    public static final DirectionProperty f_61374_ =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    public static final IntegerProperty LEVEL = IntegerProperty.m_61631_("level", 0, 15);
    public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, 8);

    private BlockStateProperties() {
    }
}
