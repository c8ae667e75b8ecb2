// Stand-in for Minecraft's Mth (math helpers).
package net.minecraft.util;

/**
 * sin and atan2 here give exact java.lang.Math results, unlike the game's table-based sin and
 * approximate atan2. The other helpers follow the game's formulas.
 */
public final class Mth {
    private Mth() {}

    /** floor(double) */
    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    /** ceil(double) */
    public static int m_14165_(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    /** clamp(int) */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp(float) */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp(double) */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** wrapDegrees(int) */
    public static int m_14098_(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
    /** sin */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    /** lerp(delta, start, end) for floats */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    /** lerp(delta, start, end) */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }
    /** rotLerp(delta, start, end): lerp of angles in degrees, the short way round */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }
    /** atan2(y, x) */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    /** wrapDegrees(double): into [-180, 180) */
    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    /** wrapDegrees(float) */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static float degreesDifference(float from, float to) { return m_14177_(to - from); }
    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from);
    }
    /** approachDegrees(current, target, maxStep) */
    public static float m_14148_(float current, float target, float step) {
        return approach(current, current + degreesDifference(current, target), step);
    }
}
