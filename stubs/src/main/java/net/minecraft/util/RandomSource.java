// Stand-in for Minecraft's RandomSource (random numbers; backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    void setSeed(long seed);
    /** nextInt(bound) */
    int m_188503_(int bound);
    /** nextDouble */
    double m_188500_();
    int nextInt();
    long nextLong();
    /** nextFloat */
    float m_188501_();
    boolean nextBoolean();
    double nextGaussian();
    default int nextIntBetweenInclusive(int min, int max) { return min + m_188503_(max - min + 1); }

    final class Simple implements RandomSource {
        private final Random random;
        Simple(Random random) { this.random = random; }
        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
