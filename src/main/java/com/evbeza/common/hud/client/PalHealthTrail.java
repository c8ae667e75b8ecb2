package com.evbeza.common.hud.client;

/** Eases the shown health ratio from its previous reading toward the current one. */
public final class PalHealthTrail {
    private static final long DURATION = 8L;
    private float target = Float.NaN;
    private float origin;
    private float maximum;
    private long startedAt;
    private long sampledAt;

    public void reset() {
        target = Float.NaN;
    }

    /** Restarts the trail when health rises or when the previous drop has finished draining. */
    public float sample(long tick, float ratio, float maxHealth) {
        ratio = Math.max(0f, Math.min(1f, ratio));
        // A missing trail, a changed maximum, a backwards tick or a gap of more than 20 ticks
        // snaps straight to the new ratio with no easing.
        if (!Float.isFinite(target) || maximum != maxHealth || tick < sampledAt || tick - sampledAt > 20L) {
            origin = ratio;
            target = ratio;
            startedAt = tick;
            maximum = maxHealth;
        } else if (ratio != target) {
            float shown = shownAt(tick);
            boolean running = origin > target && tick - startedAt < DURATION;
            // On a drop the trail resumes from what is currently drawn, so a second hit mid-drain
            // never jumps the bar back up.
            origin = ratio > target ? ratio : Math.max(ratio, shown);
            // A drop during a running drain keeps its start tick, so repeated hits extend no
            // further than DURATION after the first.
            if (ratio > target || !running) startedAt = tick;
            target = ratio;
        }
        sampledAt = tick;
        return shownAt(tick);
    }

    private float shownAt(long tick) {
        // Falls linearly from 1 to 0 over DURATION ticks; four ticks in, half the gap between
        // origin and target is still shown.
        float remaining = Math.max(0f, 1f - (tick - startedAt) / (float) DURATION);
        return target + (origin - target) * remaining;
    }
}
