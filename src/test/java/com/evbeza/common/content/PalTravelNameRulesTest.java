package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalTravelNameRulesTest {
    @Test
    void cleanStripsCodesCollapsesSpaceAndDropsInvisibleCharacters() {
        assertEquals("Home Base", PalTravelNameRules.clean("  §aHome\t\n Base\u200B §"));
        assertEquals("Caf\u00e9", PalTravelNameRules.clean("Cafe\u0301"));
        assertEquals("", PalTravelNameRules.clean(null));
        // A dropped character between two spaces leaves one space, so the stored name reads back clean.
        assertEquals("Home Base", PalTravelNameRules.clean("Home \u0007 Base"));
    }

    @Test
    void lengthLimitCountsCodePoints() {
        String emoji = "\uD83D\uDE00";
        assertEquals(emoji.repeat(32), PalTravelNameRules.clean(emoji.repeat(32)));
        assertEquals(32, PalTravelNameRules.clean("§l" + "a".repeat(32)).length());
        assertThrows(IllegalArgumentException.class, () -> PalTravelNameRules.clean("a".repeat(33)));
    }
}
