package com.evbeza.common.combat;

import java.util.Map;

/** Per-Pal skill cooldown checks and deadline updates. */
public final class PalSkillCooldowns {
    private PalSkillCooldowns() {}
    public static boolean ready(Map<String, Long> cooldownUntil, String skillId, long now) {
        // A skill missing from the map counts as ready, and a negative clock is never ready.
        return now >= 0L && cooldownUntil.getOrDefault(skillId, 0L) <= now;
    }

    /** Stores a new deadline only when the skill is ready and the deadline is not in the past; otherwise rejects it. */
    public static boolean commit(Map<String, Long> cooldownUntil, String skillId, long now, long minimumAllowed) {
        // A deadline equal to now is accepted and leaves the skill immediately ready again.
        if (skillId == null || skillId.isEmpty() || now < 0L || minimumAllowed < now
                || !ready(cooldownUntil, skillId, now)) return false;
        cooldownUntil.put(skillId, minimumAllowed);
        return true;
    }

}
