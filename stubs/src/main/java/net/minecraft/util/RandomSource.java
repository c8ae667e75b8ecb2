// Stand-in for Minecraft's RandomSource (random numbers; backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Unseeded java.util.Random, where the game's create() returns its own legacy generator.
     */
    static RandomSource create() { return new Simple(new Random()); }

    /** nextInt(bound) */
    int m_188503_(int bound);
    /** nextDouble */
    double m_188500_();
    /** nextFloat */
    float m_188501_();
    double nextGaussian();

    final class Simple implements RandomSource {
        private final Random random;
        Simple(Random random) { this.random = random; }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
