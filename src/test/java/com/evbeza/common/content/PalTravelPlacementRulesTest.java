/*
 * Checks the probes PalTravelPlacementRules gives for a statue site: 48 probes with distinct
 * offsets. Exactly 10 of them are support probes, every one at y -1. The contains checks pin
 * single offsets, and offset (0, 2, -2) must not be probed at all.
 */
package com.evbeza.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class PalTravelPlacementRulesTest {
    @Test
    void probesCoverTheFootprintWithSupportsOnlyBelowIt() {
        List<PalTravelPlacementRules.Probe> probes = PalTravelPlacementRules.probes();
        assertEquals(48, probes.size());
        // Counting distinct offsets shows that none of the 48 probes repeats an offset.
        assertEquals(48, probes.stream().map(PalTravelPlacementRules.Probe::offset).distinct().count());
        Set<BlockPos> supports = probes.stream().filter(PalTravelPlacementRules.Probe::support)
                .map(PalTravelPlacementRules.Probe::offset).collect(Collectors.toSet());
        assertEquals(10, supports.size());
        assertTrue(supports.stream().allMatch(offset -> offset.m_123342_() == -1));
        assertTrue(supports.contains(new BlockPos(0, -1, -2)));
        assertTrue(probes.contains(new PalTravelPlacementRules.Probe(new BlockPos(1, 3, -1), false)));
        assertTrue(probes.contains(new PalTravelPlacementRules.Probe(new BlockPos(0, 1, -2), false)));
        assertTrue(probes.stream().noneMatch(probe -> probe.offset().equals(new BlockPos(0, 2, -2))));
    }
}
