/*
 * Runs a Forge session with a wild mossanda and a tamed chillet summoned from party slot 1, orders
 * the attack by the target's UUID, and waits up to 600 ticks for the target to lose health to the
 * chillet.
 */
package com.evbeza.common.combat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbeza.common.entity.PalEntity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.server.launch.Loader;
import net.minecraft.server.launch.Session;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A summoned party pal ordered to attack a wild pal walks up and hurts it. */
class PalAttackOrderTest {
    @TempDir
    Path world;

    @Test
    void aTamedPalAttacksTheOrderedWildTarget() throws Exception {
        Session session = new Session(Loader.forName("forge"), world, 4,
                new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        session.start(false);
        ServerLevel level = session.server().m_129783_();
        session.run("/pc summon palforge:mossanda 30 default 8 64 8");
        session.run("/pc summon palforge:chillet 20 tamed");
        session.run("/evbeza summon 1");
        // Each pal is found in its own box: the target around its spawn at 8, 64, 8, the chillet
        // around the origin.
        PalEntity target = pal(level, new AABB(7, 63, 7, 10, 66, 10));
        PalEntity chillet = pal(level, new AABB(-4, 63, -4, 5, 66, 6));
        assertTrue(chillet.isTame() && !target.isTame());
        float full = target.m_21223_();

        session.run("/pc attack Player " + target.m_20148_());
        for (int ticks = 0; ticks < 600 && target.m_21223_() >= full; ticks += 10) session.run("tick 10");
        assertTrue(target.m_21223_() < full, "target health " + target.m_21223_() + " of " + full);
        // The last mob to hurt the target must be this same chillet instance.
        assertSame(chillet, target.getLastHurtByMob());
        session.run("stop");
    }

    /**
     * Returns the first PalEntity in the box; an empty result makes get(0) throw.
     */
    private static PalEntity pal(ServerLevel level, AABB box) {
        return (PalEntity) level.m_6249_(null, box, e -> e instanceof PalEntity).get(0);
    }
}
