package com.evbeza.common.base;

/** Pure receipt recovery decision from commit state and witness count. */
final class PalFarmReceiptRules {
    enum Recovery { BLOCKED, COMMIT_ONCE, CLEAN_WITNESS, RETIRE_COMMITTED }

    private PalFarmReceiptRules() {
    }

    /** Exactly one witness allows recovery; a committed receipt without witnesses is retired; anything else is blocked. */
    static Recovery recover(boolean committed, int witnesses) {
        // Checked before the single-witness rule so a committed receipt with no witness is
        // retired, not blocked.
        if (witnesses == 0 && committed) return Recovery.RETIRE_COMMITTED;
        if (witnesses != 1) return Recovery.BLOCKED;
        return committed ? Recovery.CLEAN_WITNESS : Recovery.COMMIT_ONCE;
    }
}
