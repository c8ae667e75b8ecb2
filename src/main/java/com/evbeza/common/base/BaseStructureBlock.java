/*
 * Invisible block of base structures whose shapes and click handling come from the
 * BaseStructureBlockEntity at its position. The selection shape comes from grove geometry for
 * logging sites, from a height driven by the farm stage for farm tiles, or from structure
 * geometry, with a small box for anchors when that geometry yields nothing; collision follows the
 * same sources without the farm and anchor cases. A right click is handled only on the server:
 * non-owners are refused, and the rest is routed by kind to the palbox terminal, farm service,
 * station options, feed supply or output collection. Progression and argument exceptions are
 * turned into messages for the player.
 */
package com.evbeza.common.base;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BaseStructureBlock extends BaseEntityBlock {
    /**
     * Anchor blocks get a small 4×4×4-pixel selection box when the structure geometry yields a
     * shape for which m_83281_ holds.
     */
    private final boolean anchor;

    public BaseStructureBlock(boolean anchor, BlockBehaviour.Properties properties) {
        super(properties.m_60988_());
        this.anchor = anchor;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BaseStructureBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Without a structure block entity at the position, the block falls through to
        // Shapes.m_83040_.
        if (level.m_7702_(pos) instanceof BaseStructureBlockEntity part) {
            if ("logging_site".equals(part.kind())) {
                return PalGroveGeometry.selection(level, part);
            }
            if (PalFarmLayout.known(part.kind())) {
                // The cell's stage is read from the centre entity at origin only when its
                // structureId matches; otherwise stage stays -1 and PalFarmSelection.pixels gets
                // that value.
                int cell = PalFarmLayout.index(part.offset());
                int stage = -1;
                if (cell >= 0 && level.m_7702_(part.origin())
                        instanceof BaseStructureBlockEntity centre
                        && centre.structureId().equals(part.structureId())) {
                    stage = centre.farmStages()[cell];
                }
                // The height is in 16ths of a block, so the selection covers the full block area
                // up to the stage-dependent height.
                return m_49796_(0.0, 0.0, 0.0, 16.0,
                        PalFarmSelection.pixels(part.kind(), stage), 16.0);
            }
            VoxelShape shape = BaseStructureGeometry.collision(part.kind(), part.facing(), part.offset());
            if (!shape.m_83281_()) {
                return shape;
            }
            if (anchor) {
                return m_49796_(6.0, 0.0, 6.0, 10.0, 4.0, 10.0);
            }
        }
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.m_7702_(pos) instanceof BaseStructureBlockEntity part) {
            if ("logging_site".equals(part.kind())) {
                return PalGroveGeometry.collision(level, part);
            }
            // Unlike the selection shape, collision has no farm-stage or anchor case.
            return BaseStructureGeometry.collision(part.kind(), part.facing(), part.offset());
        }
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client reports SUCCESS straight away; every check and action below runs on the
        // server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.m_7702_(pos) instanceof BaseStructureBlockEntity part)) {
            return InteractionResult.PASS;
        }
        // Only the structure's owner may interact; others get a status message and FAIL.
        if (!serverPlayer.m_20148_().equals(part.owner())) {
            serverPlayer.m_5661_(
                    Component.m_237115_("evbeza.base.structure.foreign_owner"),
                    true);
            return InteractionResult.FAIL;
        }
        try {
            if ("palbox".equals(part.kind())) {
                PalboxManagement.Terminal terminal = PalboxManagement.current(serverPlayer);
                // The player's current terminal must match this palbox's owner, origin and facing,
                // and the part must belong to structure "palbox"; any mismatch reports that it
                // changed.
                if (terminal == null || !part.owner().equals(terminal.owner())
                        || !"palbox".equals(part.structureId())
                        || !part.origin().equals(terminal.origin())
                        || !part.facing().equals(terminal.facing())) {
                    serverPlayer.m_213846_(
                            Component.m_237115_("evbeza.palbox.manage.error.changed"));
                    return InteractionResult.FAIL;
                }
                // Sneaking collects a detached terminal and otherwise opens maintenance; a plain
                // click opens the palbox menu.
                if (player.m_6144_()) {
                    if (terminal.phase() == PalboxManagement.Phase.DETACHED) {
                        PalboxManagement.collect(serverPlayer, terminal);
                        serverPlayer.m_213846_(
                                Component.m_237115_("evbeza.palbox.manage.collected"));
                    } else {
                        PalboxMaintenanceMenu.open(serverPlayer);
                    }
                } else {
                    PalBaseMenu.openPalbox(serverPlayer);
                }
            } else if (PalFarmLayout.known(part.kind())) {
                // The farm menu opens only when PalFarmService.interact declines the click.
                if (!PalFarmService.interact(serverPlayer, part, hand)) {
                    PalBaseMenu.openFarm(serverPlayer, part.structureId());
                }
            } else if (player.m_6144_()) {
                PalBaseMenu.openStationOptions(serverPlayer, part.structureId());
            } else if ("feed_box".equals(part.kind())) {
                PalBaseService.supply(serverPlayer, part.structureId());
            } else if (("stone_pit".equals(part.kind())
                    || "logging_site".equals(part.kind()))
                    && !BaseStructureGeometry.hitsContainer(
                    part.kind(), part.facing(), part.origin(), hit.m_82450_())) {
                PalBaseMenu.openStationOptions(serverPlayer, part.structureId());
            } else {
                // The default for any other kind, and for the container area above, collects
                // output and reports the count.
                int collected = PalBaseService.collect(serverPlayer, part.structureId());
                serverPlayer.m_5661_(Component.m_237110_(
                        "evbeza.base.structure.collected", collected), true);
            }
            return InteractionResult.CONSUME;
        } catch (BaseProgressionException e) {
            serverPlayer.m_5661_(e.component(), true);
            return InteractionResult.FAIL;
        } catch (IllegalArgumentException e) {
            String message = e.getMessage();
            // Messages starting with "evbeza." are treated as translation keys. Any other
            // message is shown literally, and a null message falls back to a generic key.
            serverPlayer.m_5661_(message == null
                            ? Component.m_237115_("evbeza.base.structure.unavailable")
                            : message.startsWith("evbeza.")
                            ? Component.m_237115_(message)
                            : Component.m_237113_(message),
                    true);
            return InteractionResult.FAIL;
        }
    }
}
