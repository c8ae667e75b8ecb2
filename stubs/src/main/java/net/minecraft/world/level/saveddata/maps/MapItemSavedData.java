// Stand-in for Minecraft's MapItemSavedData (a 128x128 map page: centre, scale, colours; no map painting).
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int f_256718_;
    public final int f_256789_;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final byte f_77890_;
    public byte[] f_77891_ = new byte[16384];
    public final boolean locked;
    /** Players carrying this map, with the stack they carry (ticked by tickCarriedBy). */
    public final Map<Player, ItemStack> carriedBy = new LinkedHashMap<>();

    public MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, boolean locked, ResourceKey<Level> dimension) {
        this.f_256718_ = centerX;
        this.f_256789_ = centerZ;
        this.f_77890_ = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /** A new map whose centre is snapped to the grid of pages of its scale. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int span = 128 * (1 << scale);
        int centerX = Math.floorDiv((int) Math.floor(x) + 64, span) * span + span / 2 - 64;
        int centerZ = Math.floorDiv((int) Math.floor(z) + 64, span) * span + span / 2 - 64;
        return new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /** createForClient(scale, locked, dimension): a blank page the client fills from received colours. */
    public static MapItemSavedData m_164776_(byte scale, boolean locked, ResourceKey<Level> dimension) {
        return new MapItemSavedData(0, 0, scale, false, false, locked, dimension);
    }

    public static MapItemSavedData load(CompoundTag tag) {
        String dim = tag.m_128461_("dimension");
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim.isEmpty() ? "minecraft:overworld" : dim));
        byte scale = (byte) Math.max(0, Math.min(4, tag.m_128445_("scale")));
        MapItemSavedData data = new MapItemSavedData(tag.m_128451_("xCenter"), tag.m_128451_("zCenter"), scale,
                !tag.m_128441_("trackingPosition") || tag.m_128471_("trackingPosition"), tag.m_128471_("unlimitedTracking"), tag.m_128471_("locked"), dimension);
        byte[] colors = tag.m_128463_("colors");
        if (colors.length == 16384) data.f_77891_ = colors;
        return data;
    }

    /**
     * Writes no banners or frames lists, which Minecraft saves beside these fields, and load
     * likewise reads none of them back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("dimension", this.dimension.m_135782_().toString());
        tag.m_128405_("xCenter", this.f_256718_);
        tag.m_128405_("zCenter", this.f_256789_);
        tag.m_128365_("scale", net.minecraft.nbt.ByteTag.valueOf(this.f_77890_));
        tag.m_128382_("colors", this.f_77891_);
        tag.m_128379_("trackingPosition", this.trackingPosition);
        tag.m_128379_("unlimitedTracking", this.unlimitedTracking);
        tag.m_128379_("locked", this.locked);
        return tag;
    }

    /** Sets one pixel (0..127 each way) and marks the map changed. */
    public void m_164803_(int x, int z, byte color) {
        // Coordinates outside 0..127 are ignored here, whereas Minecraft indexes the colour array
        // with no range check; this stub also records no changed pixels for each carrying player.
        if (x < 0 || x >= 128 || z < 0 || z >= 128) return;
        int index = x + z * 128;
        if (this.f_77891_[index] != color) {
            this.f_77891_[index] = color;
            this.m_77762_();
        }
    }

    /** Notes that a player carries this map (the stand-in keeps no decorations). */
    public void m_77918_(Player player, ItemStack stack) {
        // A repeat call replaces the stored stack and entries are never removed, whereas Minecraft
        // keeps the first holder record and drops players who no longer carry the map.
        this.carriedBy.put(player, stack);
    }
}
