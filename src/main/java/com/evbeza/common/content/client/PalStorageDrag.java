/*
 * Tells a left-button click on a storage cell apart from a drag onto another cell. Each frame the
 * caller calls beginFrame and then registers every cell's rectangle. After that, press, move and
 * release hit-test against those rectangles. A press keeps the source cell and its click callback
 * until release or cancel clears them.
 */
package com.evbeza.common.content.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class PalStorageDrag {
    record Cell(int address, UUID pal, ItemStack stack, int x, int y, int width, int height) {
        /**
         * Bounds are half-open, so adjacent cells never share a pixel.
         */
        boolean contains(double px, double py) { return px >= x && px < x + width && py >= y && py < y + height; }
    }

    private final List<Cell> cells = new ArrayList<>();
    private Cell source; private double startX; private double startY; private boolean dragging; private Runnable click;

    void beginFrame() { cells.clear(); }
    void cell(int address, ItemStack stack, int x, int y, int width, int height) {
        CompoundTag data = PalMenuIcons.palData(stack);
        // A cell gets a pal id only when "palId" is stored as a UUID, and press rejects cells
        // without one.
        cells.add(new Cell(address, data != null && data.m_128403_("palId") ? data.m_128342_("palId") : null,
            stack, x, y, width, height));
    }
    /**
     * When rectangles overlap, the first registered cell wins.
     */
    private Cell at(double x, double y) { return cells.stream().filter(cell -> cell.contains(x, y)).findFirst()
        .orElse(null); }

    boolean press(double x, double y, int button, Runnable normalClick) {
        Cell cell = at(x, y); if (button != 0 || cell == null || cell.pal() == null) return false;
        source = cell; startX = x; startY = y; click = normalClick; dragging = false; return true;
    }
    boolean move(double x, double y) {
        if (source == null) return false;
        // The squared-distance test means at least 4 pixels of travel; moving by (3, 3) gives 18,
        // which starts a drag. Once set, dragging stays on until cleared.
        if ((x - startX) * (x - startX) + (y - startY) * (y - startY) >= 16) dragging = true;
        return true;
    }
    boolean release(double x, double y, int button, BiConsumer<Integer, Integer> transfer) {
        if (button != 0 || source == null) return false; Cell from = source, to = at(x, y); boolean moved = dragging;
        // State is cleared before either callback runs. An unmoved press runs the click, and a
        // drag dropped on empty space or its own cell does nothing.
        Runnable action = click; cancel(); if (!moved) { if (action != null) action.run(); } else if (to != null &&
            to.address() != from.address()) transfer.accept(from.address(), to.address()); return true;
    }
    boolean cancel() { boolean active = source != null; source = null; dragging = false; click = null; return active; }
    ItemStack ghost() { return dragging && source != null ? source.stack() : ItemStack.f_41583_; }
    Cell target(double x, double y) { return dragging ? at(x, y) : null; }
}
