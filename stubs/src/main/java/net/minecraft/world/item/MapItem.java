// Stand-in for Minecraft's MapItem (filled maps: id in the stack's "map" tag, data kept as map_<id> in the overworld's saved data).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    public static String makeKey(int id) {
        return "map_" + id;
    }

    private static DimensionDataStorage storage(Level level) {
        MinecraftServer server = level == null ? null : level.m_7654_();
        return server == null || server.m_129783_() == null ? null : server.m_129783_().m_8895_();
    }

    /** Makes a new map centred near (x, z) and returns a filled-map stack that points at it. */
    public static ItemStack m_42886_(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        DimensionDataStorage storage = storage(level);
        // Without a server or an overworld, the stack comes back with no map id, whereas the game
        // always gives a new map an id.
        if (storage == null) return stack;
        MapIndex index = storage.m_164861_(MapIndex::load, MapIndex::new, "idcounts");
        int id = index.next();
        MapItemSavedData data = MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.m_46472_());
        data.m_77762_();
        storage.set(makeKey(id), data);
        stack.m_41784_().m_128405_("map", id);
        return stack;
    }

    public static Integer m_151131_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("map", 99) ? tag.m_128451_("map") : null;
    }

    public static MapItemSavedData m_151128_(Integer id, Level level) {
        DimensionDataStorage storage = storage(level);
        // Map data comes only from the server's overworld, so a level with no server gives null,
        // unlike the game's client levels.
        return id == null || storage == null ? null : storage.get(MapItemSavedData::load, makeKey(id));
    }

    public static MapItemSavedData m_42853_(ItemStack stack, Level level) {
        return m_151128_(m_151131_(stack), level);
    }

    /** The "idcounts" saved data: the last map id handed out. */
    private static final class MapIndex extends SavedData {
        private int last = -1;

        static MapIndex load(CompoundTag tag) {
            MapIndex index = new MapIndex();
            index.last = tag.m_128425_("map", 99) ? tag.m_128451_("map") : -1;
            return index;
        }

        int next() {
            last++;
            m_77762_();
            return last;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("map", last);
            return tag;
        }
    }
}
