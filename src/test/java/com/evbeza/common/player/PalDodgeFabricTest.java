package com.evbeza.common.player;

import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On Fabric the dodge roll is joined by ALLOW_DAMAGE (Forge's LivingAttackEvent is in PalDodgeShieldTest). */
class PalDodgeFabricTest {
    @TempDir
    Path world;

    @Test
    void aRollTakesNoHitOnFabric() throws Exception {
        // Forge and Fabric share one setup and one roll check, so both loaders are held to the
        // same result.
        Session session = PalDodgeShieldTest.start(Loader.forName("fabric"), world);
        PalDodgeShieldTest.assertRollCovers(session);
        session.run("stop");
    }
}
