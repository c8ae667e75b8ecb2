/*
 * Checks the travel search helpers. It covers text normalization and all-terms matching of a query
 * against a name, an original name and coordinates. It also covers the two-way mapping between an
 * index from 0 to 255 and a bank button plus a cell button.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PalTravelSearchRulesTest {
    @Test
    void normalizeFoldsAccentsCaseCodesAndSeparators() {
        // Surrounding spaces are dropped, case and the accent fold, the §a code is removed, and
        // the comma, middle dot and slash each become one space.
        assertEquals("cafe north gate", PalTravelSearchRules.normalize("  Café §aNORTH,·Gate / "));
        assertEquals("", PalTravelSearchRules.normalize(null));
    }

    @Test
    void everyQueryTermMustAppearInNameOriginalOrCoordinates() {
        assertTrue(PalTravelSearchRules.matches("  ", "Home", "", 0, 0, 0));
        assertTrue(PalTravelSearchRules.matches("gate CAFÉ", "Cafe Gate", "", 0, 0, 0));
        assertTrue(PalTravelSearchRules.matches("old z -512", "Home", "Old Mill", 3, 70, -512));
        assertFalse(PalTravelSearchRules.matches("home south", "Home", "", 0, 0, 0));
    }

    @Test
    void indicesMapToBankAndCellButtonsAndBack() {
        // The results fit bank = 16 + index / 32 and cell = 64 + index % 32: 33 gives 16 + 1 and
        // 64 + 1, and 255 gives 16 + 7 and 64 + 31.
        assertEquals(17, PalTravelSearchRules.bankButton(33));
        assertEquals(65, PalTravelSearchRules.cellButton(33));
        assertEquals(23, PalTravelSearchRules.bankButton(255));
        assertEquals(95, PalTravelSearchRules.cellButton(255));
        assertThrows(IllegalArgumentException.class, () -> PalTravelSearchRules.bankButton(256));
        assertThrows(IllegalArgumentException.class, () -> PalTravelSearchRules.cellButton(-1));
        // Bank 1, cell 1 is index 33, which is valid only while the count exceeds it; bank 8, cell
        // 32 and a count of 257 each fall out of range and give -1.
        assertEquals(33, PalTravelSearchRules.resolve(1, 1, 34));
        assertEquals(-1, PalTravelSearchRules.resolve(1, 1, 33));
        assertEquals(-1, PalTravelSearchRules.resolve(8, 0, 256));
        assertEquals(-1, PalTravelSearchRules.resolve(0, 32, 256));
        assertEquals(-1, PalTravelSearchRules.resolve(0, 0, 257));
    }
}
