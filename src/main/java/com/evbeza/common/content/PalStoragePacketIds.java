/*
 * Maps storage addresses to four button ids and recognises those ids. Each address is split into
 * bank = address / 40 and cell = address % 40.
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.PalStorageRules;

public final class PalStoragePacketIds {
    public static final int SOURCE_BANK = 104;
    public static final int TARGET_BANK = 112;
    public static final int CELL = 24;

    private PalStoragePacketIds() {}

    public static int[] buttons(int source, int target) {
        if (!PalStorageRules.address(source) || !PalStorageRules.address(target)) {
            throw new IllegalArgumentException("Invalid address");
        }
        // For example, source 85 and target 3 give {106, 29, 112, 27}.
        return new int[] {
            SOURCE_BANK + source / 40,
            CELL + source % 40,
            TARGET_BANK + target / 40,
            CELL + target % 40
        };
    }

    public static boolean owns(int id) {
        return id >= CELL && id < CELL + 40 || id >= SOURCE_BANK && id < 112 || id >= TARGET_BANK && id < 120;
    }
}
