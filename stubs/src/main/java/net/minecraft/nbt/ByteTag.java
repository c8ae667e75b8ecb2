// Stand-in for Minecraft's ByteTag (NBT byte value).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;
    private ByteTag(byte data) { this.data = data; }
    /**
     * Makes a new tag on each call, while Minecraft returns one cached tag for each byte value.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte m_7060_() { return 1; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public String toString() { return data + "b"; }
}
