package com.evbeza.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The base data files load with a shape for the Palbox and every station kind, rest anchors on their tops. */
class BaseDataFilesTest {
    @Test
    void structuresWorkIndustryFarmsAndGrovesLoad() {
        assertTrue(BaseStructureGeometry.known("palbox"));
        for (BaseStationKind kind : BaseStationKind.values()) {
            for (String facing : new String[] {"north", "east", "south", "west"}) {
                // Every station kind needs parts in all four facings.
                assertTrue(!BaseStructureGeometry.parts(kind.id(), facing).isEmpty(), kind.id() + " " + facing);
                // A resting pal stands on the structure's top, and arrives only within the foot tolerance.
                Vec3 rest = BaseStructureGeometry.restAnchor(kind.id(), facing, BlockPos.f_121853_);
                // A null rest anchor is allowed for kinds that have no resting spot.
                if (rest != null) assertEquals(BaseStructureGeometry.collision(kind.id(), facing, BlockPos.m_274446_(rest))
                        .m_83215_().f_82292_, rest.f_82480_, BaseWorkerMotionRules.FOOT_HEIGHT_TOLERANCE, kind.id() + " " + facing);
            }
        }
        assertNotNull(BaseStructureGeometry.workPad("stone_pit", "east", BlockPos.f_121853_, 2));
        assertNotNull(BaseStructureGeometry.restAnchor("straw_pal_bed", "west", BlockPos.f_121853_));
        assertTrue(BaseIndustryRecipes.get("iron").thermal());
        // These pin values from the data files, so a data change will show up here.
        assertEquals(14.0, PalFarmSelection.pixels("farm_plot_tomato", 7));
        assertEquals(7, PalGroveVisualData.woodIndex("cherry"));
    }
}
