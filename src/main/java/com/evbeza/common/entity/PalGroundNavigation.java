/*
 * Ground path following that, after the usual per-tick step, skips the current node itself when
 * that step left the path untouched but the mob is already standing on the node.
 */
package com.evbeza.common.entity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class PalGroundNavigation extends GroundPathNavigation {
    PalGroundNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected void m_7636_() {
        var before = this.m_26570_();
        // Recorded before the standard step so a change made by it can be detected afterwards.
        int next = before == null ? -1 : before.m_77399_();
        super.m_7636_();
        // Nothing more happens when there is no path, the path was replaced, before.m_77392_() is
        // true, or m_77399_() changed.
        if (before == null || this.m_26570_() != before || before.m_77392_() || before.m_77399_() != next) return;
        // The path did not advance this tick: skip the node if the mob already stands on it.
        Vec3 destination = before.m_77380_(this.f_26494_);
        double dx = this.f_26494_.m_20185_() - destination.f_82479_;
        // Vertical distance is measured against m_183345_(destination), while the second check
        // below compares with the destination's own f_82480_ within 1.0.
        double dy = this.f_26494_.m_20186_() - this.m_183345_(destination);
        double dz = this.f_26494_.m_20189_() - destination.f_82481_;
        if (dx * dx + dy * dy + dz * dz < 2.500000277905201E-7D
                && Math.abs(this.f_26494_.m_20186_() - destination.f_82480_) < 1.0D) {
            before.m_77374_();
        }
    }
}
