// Stand-in for Minecraft's NumericTag (numeric NBT tags).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    /**
     * Gives bare digits such as 1 or 1.0, whereas the game's text adds the type suffix, as in 1b
     * or 1.0d.
     */
    @Override public String m_7916_() { return getAsNumber().toString(); }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
    @Override public Tag m_6426_() { return this; }
}
