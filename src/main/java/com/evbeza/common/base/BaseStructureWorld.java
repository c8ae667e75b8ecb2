/*
 * Places, checks, repairs and removes multi-block installations in a server level, where each cell
 * is either an anchor block (the part at the root offset) or a part block whose
 * BaseStructureBlockEntity records base id, structure id, kind, facing, anchor and offset. Every
 * operation walks the cell list from BaseStructureGeometry.parts(kind, facing), shifted by the
 * anchor. place and repair check their cells before writing any block, and place also undoes its
 * own writes on failure; remove requires intact to pass first. matches is the shared test for
 * whether a cell still belongs to a given installation. Each successful block-changing operation
 * ends by invalidating the map raster once per touched chunk.
 */
package com.evbeza.common.base;

import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Restricted block/entity changes for Palbox and modular facility structures.
 */
public final class BaseStructureWorld {

    private BaseStructureWorld() {
    }

    /**
     * Works in two passes: the first checks every cell and records its current state, and only the
     * second writes blocks, so a rejected layout leaves the world untouched. A rejected layout
     * throws IllegalArgumentException, and a failed write after the checks throws
     * IllegalStateException.
     */
    public static void place(ServerLevel level, UUID baseId, String structureId, String kind, String facing,
            BlockPos anchor, Predicate<BlockPos> withinClaim) {
        List<BaseStructureGeometry.Part> parts = BaseStructureGeometry.parts(kind, facing);
        // A layout is accepted only if one part sits at the root offset, because that cell becomes
        // the anchor block that visualStage and boundaryVisible read.
        if (parts.isEmpty() || parts.stream().noneMatch(part -> part.offset().equals(BlockPos.f_121853_))) {
            throw new IllegalArgumentException("Plano de estructura desconocido");
        }
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        for (var part : parts) {
            var pos = anchor.m_121955_(part.offset());
            // Each cell must pass the PalFarmWorld reservation check, then the claim predicate,
            // then the loaded check, in that order; the first cell that fails aborts the whole
            // placement.
            PalFarmWorld.requireUnreserved(level, baseId, structureId, pos);
            if (!withinClaim.test(pos)) {
                throw new IllegalArgumentException("La estructura excede el territorio");
            }
            if (!level.m_46805_(pos)) {
                throw new IllegalArgumentException("Carga todas las celdas de la estructura");
            }
            BlockState current = level.m_8055_(pos);
            // The cell counts as occupied unless all three state checks pass and there is no block
            // entity at it; the message names the offending position.
            if (!current.m_247087_() || !current.m_60819_().m_76178_() || level.m_7702_(pos) != null) {
                throw new IllegalArgumentException("Hay un bloque ajeno en " + pos.m_123344_());
            }
            // Only cells at y offset 0 that have collision need a supporting block beneath them;
            // higher cells and cells without collision are not checked.
            if (part.offset().m_123342_() == 0 && !part.collision().m_83281_()
                    && !level.m_8055_(pos.m_7495_()).m_280296_()) {
                throw new IllegalArgumentException("Falta suelo firme bajo " + pos.m_123344_());
            }
            // For cells with collision, any living entity inside the collision box moved to the
            // cell rejects the placement, so the new blocks never close over a creature.
            if (!part.collision().m_83281_()
                    && !level.m_6249_((Entity) null, part.collision().m_83215_().m_82338_(pos),
                            Entity::m_6084_).isEmpty()) {
                throw new IllegalArgumentException("Aparta criaturas de " + pos.m_123344_());
            }
            // The recorded state is what rollback restores; the LinkedHashMap keeps the cells in
            // parts order.
            previous.put(pos, current);
        }
        // Only cells actually set are added here, in write order, so rollback never touches a cell
        // that the loop did not reach.
        List<BlockPos> written = new java.util.ArrayList<>();
        try {
            for (var part : parts) {
                var pos = anchor.m_121955_(part.offset());
                boolean root = part.offset().equals(BlockPos.f_121853_);
                var block = root ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part();
                if (!level.m_7731_(pos, block.m_49966_(), 3)) {
                    throw new IllegalStateException("No se pudo colocar " + pos.m_123344_());
                }
                written.add(pos);
                var placed = level.m_7702_(pos);
                // A set block without a BaseStructureBlockEntity would carry no owner data, so
                // matches would never accept it; this is treated as a write failure.
                if (!(placed instanceof BaseStructureBlockEntity structure)) {
                    throw new IllegalStateException("Falta identidad de pieza en " + pos.m_123344_());
                }
                structure.identify(baseId, structureId, kind, facing, anchor, part.offset(), root);
            }
        } catch (RuntimeException exception) {
            // Rollback runs newest first and restores a cell's recorded state only while the cell
            // still holds one of the two structure blocks, so a cell that has changed since is
            // left as it is; the original exception is then rethrown.
            for (int index = written.size() - 1; index >= 0; index--) {
                var pos = written.get(index);
                BlockState before = previous.get(pos);
                if (before != null && (level.m_8055_(pos).m_60713_(BaseStructureRegistry.anchor())
                        || level.m_8055_(pos).m_60713_(BaseStructureRegistry.part()))) {
                    level.m_7731_(pos, before, 3);
                }
            }
            throw exception;
        }
        // Reached only when every part was written and identified.
        invalidateChanged(level, written);
    }

    /**
     * True only when the layout is known and every cell is loaded and matches this installation;
     * an unknown kind or facing gives false rather than a vacuous true.
     */
    public static boolean intact(ServerLevel level, UUID baseId, String structureId, String kind, String facing,
            BlockPos anchor) {
        var parts = BaseStructureGeometry.parts(kind, facing);
        if (parts.isEmpty()) {
            return false;
        }
        for (var part : parts) {
            var pos = anchor.m_121955_(part.offset());
            if (!level.m_46805_(pos)
                    || !matches(level, pos, baseId, structureId, kind, facing, anchor, part.offset())) {
                return false;
            }
        }
        return true;
    }

    /** True when this exact owned installation still has any owned piece. */
    public static boolean anyOwned(ServerLevel level, UUID baseId, String structureId, String kind,
            String facing, BlockPos anchor) {
        // Unlike intact, unloaded cells are skipped instead of failing the check, and an unknown
        // layout gives false.
        for (var part : BaseStructureGeometry.parts(kind, facing)) {
            var pos = anchor.m_121955_(part.offset());
            if (level.m_46805_(pos)
                    && matches(level, pos, baseId, structureId, kind, facing, anchor, part.offset())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the root cell's entity holds the stage; if the anchor cell does not match this
     * installation, the call does nothing and raises no error.
     */
    public static void visualStage(ServerLevel level, UUID baseId, String structureId, String kind, String facing,
            BlockPos anchor, int stage) {
        if (matches(level, anchor, baseId, structureId, kind, facing, anchor, BlockPos.f_121853_)
                && level.m_7702_(anchor) instanceof BaseStructureBlockEntity structure) {
            structure.setVisualStage(stage);
        }
    }

    /**
     * Same pattern as visualStage for the Palbox itself, whose structure id and kind are both
     * fixed to "palbox".
     */
    public static void boundaryVisible(ServerLevel level, UUID baseId, String facing,
            BlockPos anchor, boolean visible) {
        if (matches(level, anchor, baseId, "palbox", "palbox", facing, anchor, BlockPos.f_121853_)
                && level.m_7702_(anchor) instanceof BaseStructureBlockEntity structure) {
            structure.setBoundaryVisible(visible);
        }
    }

    /**
     * Rebuilds the missing cells of an existing installation and returns how many were written,
     * which is 0 when nothing was missing. All checks run before any write, but the writing loop
     * has no rollback, so a write failure leaves the cells set before it in place.
     */
    public static int repair(ServerLevel level, UUID baseId, String structureId, String kind, String facing,
            BlockPos anchor) {
        var missing = new java.util.ArrayList<BaseStructureGeometry.Part>();
        for (var part : BaseStructureGeometry.parts(kind, facing)) {
            var pos = anchor.m_121955_(part.offset());
            PalFarmWorld.requireUnreserved(level, baseId, structureId, pos);
            if (!level.m_46805_(pos)) {
                throw new IllegalArgumentException("Carga toda la estructura");
            }
            if (matches(level, pos, baseId, structureId, kind, facing, anchor, part.offset())) {
                continue;
            }
            // A cell that does not match must pass this state check to be rebuilt; a structure
            // block owned by another installation also fails matches and therefore counts as an
            // obstruction.
            if (!level.m_8055_(pos).m_60795_()) {
                throw new IllegalArgumentException("Una pieza ajena obstruye " + pos.m_123344_());
            }
            if (!part.collision().m_83281_() && !level.m_6249_(
                    (Entity) null, part.collision().m_83215_().m_82338_(pos), Entity::m_6084_).isEmpty()) {
                throw new IllegalArgumentException("Aparta criaturas de " + pos.m_123344_());
            }
            missing.add(part);
        }
        for (var part : missing) {
            var pos = anchor.m_121955_(part.offset());
            boolean root = part.offset().equals(BlockPos.f_121853_);
            var block = root ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part();
            if (!level.m_7731_(pos, block.m_49966_(), 3)) {
                throw new IllegalStateException("No se pudo reparar " + pos.m_123344_());
            }
            if (level.m_7702_(pos) instanceof BaseStructureBlockEntity structure) {
                structure.identify(baseId, structureId, kind, facing, anchor, part.offset(), root);
            } else {
                throw new IllegalStateException("Falta identidad en " + pos.m_123344_());
            }
        }
        // Only rebuilt positions are invalidated; cells that already matched did not change.
        invalidateChanged(level, missing.stream()
                .map(part -> anchor.m_121955_(part.offset())).toList());
        return missing.size();
    }

    /**
     * Dismantles only an installation that is fully loaded and intact, so a damaged one must be
     * repaired first. Positions whose removal call returns false are left out of the invalidation.
     */
    public static void remove(ServerLevel level, UUID baseId, String structureId, String kind, String facing,
            BlockPos anchor) {
        if (!intact(level, baseId, structureId, kind, facing, anchor)) {
            throw new IllegalArgumentException("Repara y carga todas las piezas antes de desmontar");
        }
        var removed = new java.util.ArrayList<BlockPos>();
        for (var part : BaseStructureGeometry.parts(kind, facing)) {
            var pos = anchor.m_121955_(part.offset());
            if (level.m_7471_(pos, false)) {
                removed.add(pos);
            }
        }
        invalidateChanged(level, removed);
    }

    /**
     * Invalidates the map raster once per changed chunk.
     */
    private static void invalidateChanged(ServerLevel level, Collection<BlockPos> positions) {
        // x >> 4 and z >> 4 turn block coordinates into chunk coordinates by floor division by 16,
        // so x = -1 gives -1 and x = 17 gives 1. The packed long is the set key, and only the
        // first position seen in each chunk is passed on.
        var changedChunks = new HashSet<Long>();
        for (var position : positions) {
            long chunk = net.minecraft.world.level.ChunkPos.m_45589_(
                    position.m_123341_() >> 4, position.m_123343_() >> 4);
            if (changedChunks.add(chunk)) {
                PalMapRaster.invalidate(level.m_7654_(), level, position);
            }
        }
    }

    /**
     * A cell belongs to an installation only if it holds the expected block (anchor at the root
     * offset, part elsewhere) and its BaseStructureBlockEntity matches every identity field. The
     * block test runs first, so a wrong block fails without the entity being read.
     */
    private static boolean matches(ServerLevel level, BlockPos pos, UUID baseId, String structureId, String kind,
            String facing, BlockPos anchor, BlockPos offset) {
        boolean root = offset.equals(BlockPos.f_121853_);
        if (!level.m_8055_(pos).m_60713_(root ? BaseStructureRegistry.anchor() : BaseStructureRegistry.part())) {
            return false;
        }
        return level.m_7702_(pos) instanceof BaseStructureBlockEntity structure
                && structure.matches(baseId, structureId, kind, facing, anchor, offset, root);
    }
}
