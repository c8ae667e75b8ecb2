// Stand-in for Minecraft's DimensionDataStorage (saved data by id, written to <dir>/<id>.dat as gzip NBT).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File getDataFile(String id) {
        return new File(this.dataFolder, id + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String id) {
        T found = this.get(load, id);
        if (found != null) return found;
        T fresh = create.get();
        this.cache.put(id, fresh);
        return fresh;
    }

    /**
     * A missing file is looked for on disk again at every call and a read error throws, whereas
     * Minecraft caches the miss and logs a failed read, returning null.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String id) {
        SavedData known = this.cache.get(id);
        if (known != null) return (T) known;
        File file = this.getDataFile(id);
        if (!file.exists()) return null;
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            T loaded = load.apply(root.m_128469_("data"));
            if (loaded != null) this.cache.put(id, loaded);
            return loaded;
        } catch (IOException e) {
            throw new UncheckedIOException("could not read saved data " + file, e);
        }
    }

    public void set(String id, SavedData data) {
        this.cache.put(id, data);
    }

    public void m_78151_() {
        for (Map.Entry<String, SavedData> entry : this.cache.entrySet()) {
            if (entry.getValue().m_77764_()) entry.getValue().m_77757_(this.getDataFile(entry.getKey()));
        }
    }
}
