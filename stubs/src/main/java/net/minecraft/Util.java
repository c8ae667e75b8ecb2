// Stand-in for Minecraft's Util (the clock the mod reads).
package net.minecraft;

public class Util {
    /** getMillis: milliseconds from a monotonic clock */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
}
