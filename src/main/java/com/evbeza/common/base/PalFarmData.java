/*
 * Holds the saved record of one farm plot and converts it to and from an NBT compound. The record
 * covers the crop, anchor position, lifecycle state, seed and harvest counters, and each cell's
 * growth stage, progress and watering bit. save writes every non-transient field plus a fixed
 * layout marker. load rebuilds a record and throws IllegalArgumentException for any tag with bad
 * identity, ranges or cell data, a mismatched pending supply or transfer, both pending at once, or
 * a placing or removing farm that still holds anything.
 */
package com.evbeza.common.base;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class PalFarmData {
    static final int LIMIT = 4;
    /**
     * With 16 cells the stock cap works out to 16 × 4 × 27 = 1728 items, and the seed cap to 16 ×
     * 4 × 4 = 256.
     */
    static final int STOCK_CAPACITY = PalFarmLayout.CELL_COUNT * LIMIT * 27;
    static final int SEED_CAPACITY = PalFarmLayout.CELL_COUNT * LIMIT * 4;

    final String id;
    final PalFarmCrop crop;
    final BlockPos position;
    /**
     * load accepts only placing, active, damaged or removing.
     */
    String state = "placing";
    /**
     * load accepts 0 up to TILE_COUNT inclusive.
     */
    int cursor;
    int seeds;
    int stock;
    /**
     * Stage -1 marks an empty cell and 0 to 7 a planted one; the constructor starts every cell at
     * -1.
     */
    final int[] stages = new int[PalFarmLayout.CELL_COUNT];
    /**
     * Bit i is set when cell i is watered, so only the low 16 bits may be used.
     */
    int watered;
    final double[] growth = new double[PalFarmLayout.CELL_COUNT];
    /**
     * These fields are never written by save, so every load starts them fresh, with physicalAt at
     * -1.
     */
    final transient int[] observedAt = new int[PalFarmLayout.CELL_COUNT];
    transient int physicalAt = -1;
    transient boolean physicalProof;
    /**
     * At most one of supply and transfer may be non-null after load; each records an item move
     * that has begun but not finished.
     */
    PalBaseSavedData.Supply supply;
    PalBaseSavedData.Transfer transfer;
    boolean transferSeeds;

    PalFarmData(String id, PalFarmCrop crop, BlockPos position) {
        this.id = id;
        this.crop = crop;
        this.position = position.m_7949_();
        Arrays.fill(stages, -1);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128359_("Crop", crop.id());
        // Layout is always written as 2, and load rejects any other value.
        tag.m_128405_("Layout", 2);
        tag.m_128356_("Position", position.m_121878_());
        tag.m_128359_("State", state);
        tag.m_128405_("Cursor", cursor);
        tag.m_128405_("Seeds", seeds);
        tag.m_128405_("Stock", stock);
        tag.m_128385_("Stages", stages);
        tag.m_128405_("Watered", watered);
        // Progress values go out as a list of one compound per cell, in cell-index order, so load
        // can check the size against CELL_COUNT.
        ListTag cells = new ListTag();
        for (double progress : growth) {
            CompoundTag cell = new CompoundTag();
            cell.m_128347_("Progress", progress);
            cells.add(cell);
        }
        tag.m_128365_("Growth", cells);
        if (supply != null) {
            tag.m_128365_("Supply", supply.save());
        }
        if (transfer != null) {
            tag.m_128365_("Transfer", transfer.save());
            // TransferSeeds is only written alongside a transfer and tells load whether to match
            // it against the seed or the product.
            tag.m_128379_("TransferSeeds", transferSeeds);
        }
        return tag;
    }

    static PalFarmData load(CompoundTag tag) {
        PalFarmCrop crop = PalFarmCrop.byId(tag.m_128461_("Crop"));
        String id = tag.m_128461_("Id");
        // Position must be stored as a long tag (type 4), the id must be non-blank and at most 160
        // characters, and the crop must resolve.
        if (crop == null
                || id.isBlank()
                || id.length() > 160
                || tag.m_128451_("Layout") != 2
                || !tag.m_128425_("Position", 4)) {
            throw new IllegalArgumentException("farm identity");
        }
        PalFarmData farm = new PalFarmData(id, crop, BlockPos.m_122022_(tag.m_128454_("Position")));
        farm.state = tag.m_128461_("State");
        farm.cursor = tag.m_128451_("Cursor");
        farm.seeds = tag.m_128451_("Seeds");
        farm.stock = tag.m_128451_("Stock");
        int[] stages = tag.m_128465_("Stages");
        ListTag growth = tag.m_128437_("Growth", 10);
        // Bounds check the scalar fields and require exactly one stage and one growth entry per
        // cell.
        if (!List.of("placing", "active", "damaged", "removing").contains(farm.state)
                || farm.cursor < 0
                || farm.cursor > PalFarmLayout.TILE_COUNT
                || farm.seeds < 0
                || farm.seeds > SEED_CAPACITY
                || farm.stock < 0
                || farm.stock > STOCK_CAPACITY
                || stages.length != PalFarmLayout.CELL_COUNT
                || growth.size() != PalFarmLayout.CELL_COUNT) {
            throw new IllegalArgumentException("farm state");
        }
        farm.watered = tag.m_128451_("Watered");
        // Any bit above bit 15 is rejected, so watered = 0x10000 (bit 16) fails because there is
        // no cell 16.
        if ((farm.watered & 0xFFFF0000) != 0) {
            throw new IllegalArgumentException("farm irrigation");
        }
        for (int index = 0; index < PalFarmLayout.CELL_COUNT; index++) {
            double progress = growth.m_128728_(index).m_128459_("Progress");
            // Each cell needs a stage of -1 to 7 and a finite progress within 0 to the crop's
            // growthSeconds. An empty cell must also be unwatered with zero progress, so stage -1
            // with its watered bit set throws.
            if (stages[index] < -1
                    || stages[index] > 7
                    || !Double.isFinite(progress)
                    || progress < 0.0D
                    || progress > crop.growthSeconds()
                    || stages[index] == -1
                            && ((farm.watered & (1 << index)) != 0 || progress != 0.0D)) {
                throw new IllegalArgumentException("farm cell");
            }
            farm.stages[index] = stages[index];
            farm.growth[index] = progress;
        }
        if (tag.m_128425_("Supply", 10)) {
            farm.supply = PalBaseSavedData.Supply.load(tag.m_128469_("Supply"));
            // A pending supply must bring this crop's seed and be flagged as seed.
            if (!crop.seed().equals(farm.supply.item) || !farm.supply.seed) {
                throw new IllegalArgumentException("farm input");
            }
        }
        if (tag.m_128425_("Transfer", 10)) {
            farm.transfer = PalBaseSavedData.Transfer.load(tag.m_128469_("Transfer"));
            farm.transferSeeds = tag.m_128471_("TransferSeeds");
            // A pending transfer's item must be the seed when TransferSeeds is true and the
            // product otherwise.
            if (!(farm.transferSeeds ? crop.seed() : crop.product()).equals(farm.transfer.item)) {
                throw new IllegalArgumentException("farm output");
            }
        }
        if (farm.supply != null && farm.transfer != null) {
            throw new IllegalArgumentException("farm concurrent transfer");
        }
        // A farm still being placed or removed must hold no seeds, stock, planted cells or pending
        // move.
        if ((farm.state.equals("placing") || farm.state.equals("removing"))
                && (farm.seeds != 0
                        || farm.stock != 0
                        || Arrays.stream(stages).anyMatch(stage -> stage != -1)
                        || farm.supply != null
                        || farm.transfer != null)) {
            throw new IllegalArgumentException("farm lifecycle");
        }
        return farm;
    }
}
