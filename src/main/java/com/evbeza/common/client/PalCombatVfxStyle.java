/*
 * Maps effect event names to phases and element names to elements, then works out an effect's size
 * and fade from them. Each phase has a tick length, and each element has a main RGB color and a
 * core RGB color. An unknown element name falls back to NEUTRAL, but an unknown phase name returns
 * null. The long radius overload builds an impact scale from power, splash and projectile size and
 * derives a per-phase tier from it. It never returns less than the short overload's size-based
 * radius.
 */
package com.evbeza.common.client;

/** Deterministic client-only authoring grammar for Pal combat effects. */
final class PalCombatVfxStyle {
    enum Phase {
        CHARGE(12), LAUNCH(7), IMPACT(16), TRAIL(5), COLUMN(4);
        final int ticks;
        Phase(int ticks) { this.ticks = ticks; }
        static Phase from(String value) {
            return switch (value) {
                case "charge", "gather" -> CHARGE;
                case "launch", "muzzle" -> LAUNCH;
                case "impact", "flash", "bloom" -> IMPACT;
                case "trail", "core" -> TRAIL;
                case "column", "tracer" -> COLUMN;
                // A caller must handle a null phase, unlike elements, which always resolve.
                default -> null;
            };
        }
    }

    enum Element {
        NEUTRAL(0xF4DFB0, 0xFFF8E4), FIRE(0xFF6128, 0xFFE8AB), WATER(0x30BAF5, 0xDDFFFF),
        ICE(0x6BDDFF, 0xF0FCFF), ELECTRIC(0xFFD63C, 0xFFFFCF), GRASS(0x79E76A, 0xE6FFB6),
        GROUND(0xC78D53, 0xFFE5AF), DARK(0xAC58EF, 0xF3B7FF), DRAGON(0xFA63C3, 0xFFC8F6);
        final int color, core;
        Element(int color, int core) { this.color = color; this.core = core; }
        static Element from(String value) {
            return switch (value) {
                case "fire" -> FIRE; case "water" -> WATER; case "ice" -> ICE;
                case "electric" -> ELECTRIC; case "grass" -> GRASS; case "ground" -> GROUND;
                case "dark" -> DARK; case "dragon" -> DRAGON;
                default -> NEUTRAL;
            };
        }
    }

    private PalCombatVfxStyle() {}
    static float radius(Phase phase, float sourceSize) {
        // NaN, infinite and negative sizes all become 0, which puts each phase at its lower bound.
        // For IMPACT, size 0 gives 0.65, size 1 gives 1.3 and size 2 gives min(2.2, 2.6) = 2.2.
        float value = Float.isFinite(sourceSize) ? Math.max(0F, sourceSize) : 0F;
        return switch (phase) {
            case CHARGE -> Math.min(1.15F, Math.max(0.32F, value * 0.85F));
            case LAUNCH -> Math.min(0.8F, Math.max(0.22F, value * 0.65F));
            case IMPACT -> Math.min(2.2F, Math.max(0.65F, value * 1.3F));
            case TRAIL -> Math.min(0.38F, Math.max(0.12F, value * 0.55F));
            case COLUMN -> Math.min(0.25F, Math.max(0.035F, value * 0.42F));
        };
    }
    static float radius(Phase phase, float sourceSize, int power, double splash, double projectileRadius, boolean projectile) {
        // Power is clamped to 0..800 before the square root, so energy runs from 0 to about 2.31.
        // Power 150 gives energy 1.
        double energy = Math.sqrt(Math.max(0, Math.min(800, power)) / 150D);
        double blast = Double.isFinite(splash) ? Math.max(0D, Math.min(4D, splash)) : 0D;
        double projectileBody = Double.isFinite(projectileRadius) ? Math.max(0D, Math.min(1D, projectileRadius)) : 0D;
        // Projectiles take the largest of the energy, splash and body terms. Other sources cap the
        // energy term at 1.35 and compare it only with splash. Example: a projectile with power
        // 150, splash 1 and body 0.2 gives max(1.65, max(1.55, 0.8)) = 1.65.
        double impact = projectile
                ? Math.max(0.55D + energy * 1.1D, Math.max(0.75D + blast * 0.8D, projectileBody * 4D))
                : Math.max(Math.min(1.35D, 0.65D + energy * 0.45D), blast * 0.8D);
        // Both branches end up within 0.65..3.4.
        impact = Math.min(3.4D, Math.max(0.65D, impact));
        float tier = switch (phase) {
            case CHARGE -> (float) Math.min(1.7D, impact * 0.55D);
            case LAUNCH -> (float) Math.min(1.6D, impact * 0.48D);
            case IMPACT -> (float) impact;
            case TRAIL -> (float) Math.min(0.5D, impact * 0.16D);
            case COLUMN -> (float) Math.min(0.3D, impact * 0.09D);
        };
        // Because the larger value is taken, the size-based radius acts as a floor, so a large
        // source keeps its size even at low power.
        return Math.max(radius(phase, sourceSize), tier);
    }
    /**
     * CHARGE rises and falls as a sine, 0 at both ends and 1 at p = 0.5. IMPACT decays as (1 -
     * p)^1.15. Every other phase falls off quadratically, so p = 0.5 gives 0.25.
     */
    static float envelope(Phase phase, float progress) {
        float p = Math.max(0F, Math.min(1F, progress));
        float smooth = (1F - p) * (1F - p);
        return phase == Phase.CHARGE ? (float) Math.sin(Math.PI * p)
                : phase == Phase.IMPACT ? (float) Math.pow(1F - p, 1.15D) : smooth;
    }
}
