package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The base data files load with a shape for the Palbox and every station kind. */
class BaseDataFilesTest {
    @Test
    void structuresWorkIndustryFarmsAndGrovesLoad() {
        assertTrue(BaseStructureGeometry.known("palbox"));
        for (BaseStationKind kind : BaseStationKind.values()) {
            for (String facing : new String[] {"north", "east", "south", "west"}) {
                assertTrue(!BaseStructureGeometry.parts(kind.id(), facing).isEmpty(), kind.id() + " " + facing);
            }
        }
        assertNotNull(BaseStructureGeometry.workPad("stone_pit", "east", BlockPos.f_121853_, 2));
        assertNotNull(BaseStructureGeometry.restAnchor("straw_pal_bed", "west", BlockPos.f_121853_));
        assertTrue(BaseIndustryRecipes.get("iron").thermal());
        assertEquals(14.0, PalFarmSelection.pixels("farm_plot_tomato", 7));
        assertEquals(7, PalGroveVisualData.woodIndex("cherry"));
    }
}
