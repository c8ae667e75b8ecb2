// Stand-in for Minecraft's EndTag (marks the end of a compound in binary NBT).
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    @Override public byte m_7060_() { return TAG_END; }
    @Override public Tag m_6426_() { return this; }
    @Override public void write(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
