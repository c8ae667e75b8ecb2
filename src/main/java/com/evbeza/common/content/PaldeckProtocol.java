/*
 * Maps Paldeck entry indexes onto button ids for 8 banks of 40 cells, up to 320 entries.
 * bankButton and cellButton add the BANK and CELL offsets, and resolve rebuilds an index from a
 * bank and cell without those offsets.
 */
package com.evbeza.common.content;

public final class PaldeckProtocol {

    public static final int CELLS = 40;
    public static final int BANKS = 8;
    public static final int MAX_ENTRIES = CELLS * BANKS;
    public static final int BANK = 16;
    public static final int CELL = 64;
    public static final int CLIENT_SELECTION = 2000;

    private PaldeckProtocol() {
    }

    // An entry index is sent as a bank button followed by a cell button within that bank.
    public static int bankButton(int index) {
        valid(index);
        return BANK + index / CELLS;
    }

    public static int cellButton(int index) {
        valid(index);
        return CELL + index % CELLS;
    }

    /**
     * Example: index 85 gives buttons 18 and 69, and resolve(2, 5, count) returns 85 when count
     * exceeds 85, otherwise -1.
     */
    public static int resolve(int bank, int cell, int count) {
        if (bank < 0 || bank >= BANKS || cell < 0 || cell >= CELLS
            || count < 0 || count > MAX_ENTRIES) {
            return -1;
        }
        int index = bank * CELLS + cell;
        return index < count ? index : -1;
    }

    private static void valid(int index) {
        if (index < 0 || index >= MAX_ENTRIES) {
            throw new IllegalArgumentException("Paldeck index outside protocol");
        }
    }
}
