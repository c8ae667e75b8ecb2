/*
 * Checks that the bundled operator catalog, breeding, partner and Paldeck data load through their
 * static instances and line up with tables in code: the item lists, the egg keys in order, one
 * breeding and one Paldeck entry per species, and sample partner lookups.
 */
package com.evbeza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.admin.PalAdminCatalog;
import com.evbeza.common.breeding.BreedingCatalog;
import com.evbeza.common.breeding.BreedingRegistry;
import com.evbeza.common.content.PaldeckData;
import com.evbeza.common.partner.ElphidranData;
import com.evbeza.common.partner.PalPartnerSkills;
import com.evbeza.common.partner.RosterPartnerData;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The operator catalog, breeding, partner and Paldeck files load and agree with the code's tables. */
class CatalogDataFilesTest {
    @Test
    void catalogsLoadAndNameWhatTheCodeKnows() throws ClassNotFoundException {
        assertTrue(PalAdminCatalog.ALL_ITEMS.containsAll(List.of("palforge:pal_sphere", "palforge:paldeck",
                "palforge:palbox", "palforge:world_map", "palforge:incubator")));
        // /pc give hands out kit items only, so every listed item needs a kit.
        assertTrue(PalAdminCatalog.ALL_ITEMS.containsAll(PalAdminCatalog.ITEMS));
        // Compares lists, so the catalog's eggs must come out in the same order as EGG_KEYS, not
        // just as the same set.
        assertEquals(BreedingRegistry.EGG_KEYS, List.copyOf(BreedingCatalog.INSTANCE.eggs.keySet()));
        assertEquals(PalSpecies.ALL.size(), BreedingCatalog.INSTANCE.species().size());
        // Passes a fixed draw of 0.5 as the random source, so this pairing must resolve to a
        // child.
        assertNotNull(BreedingCatalog.INSTANCE.child("palforge:relaxaurus", "palforge:sparkit", true, () -> 0.5));
        assertEquals(PalSpecies.ALL.size(), PaldeckData.INSTANCE.entries().size());
        assertEquals("palforge:lifmunk_recoil", RosterPartnerData.rule("lifmunk").gear());
        assertEquals("elphidran_aqua", ElphidranData.forItem("palforge:elphidran_aqua_saddle").species());
        // Passing true initialises the class, so its static setup runs and any failure while
        // loading partner skills fails this test.
        assertNotNull(Class.forName(PalPartnerSkills.class.getName(), true, getClass().getClassLoader()));
    }
}
