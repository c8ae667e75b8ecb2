// Stand-in for Minecraft's SavedData (a dirty flag and a save to a gzip NBT file).
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    public static final int DATA_VERSION = 3465;
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        this.dirty = true;
    }

    public boolean m_77764_() {
        return this.dirty;
    }

    /**
     * Writes even when the data is not dirty and throws on a write error, whereas Minecraft skips
     * clean data and only logs the error.
     */
    public void m_77757_(File file) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", this.m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", DATA_VERSION);
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.dirty = false;
    }
}
