/*
 * Checks PalWildLevels.range: a species resolves to the same level Range with or without the
 * palforge namespace, while unknown names, wrong case and null fail.
 */
package com.evbeza.common.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PalWildLevelsTest {
    @Test
    void rangesResolveWithOrWithoutNamespaceAndUnknownSpeciesFail() {
        assertEquals(new PalWildLevels.Range(50, 65), PalWildLevels.range("jetragon"));
        assertEquals(new PalWildLevels.Range(50, 65), PalWildLevels.range("palforge:jetragon"));
        assertThrows(IllegalArgumentException.class, () -> PalWildLevels.range("palforge:nobody"));
        // The lookup is case-sensitive.
        assertThrows(IllegalArgumentException.class, () -> PalWildLevels.range("Jetragon"));
        // null fails with NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> PalWildLevels.range(null));
    }
}
