// Stand-in for Minecraft's MapColor (map colour id and RGB, packed id -> shaded ABGR).
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor QUARTZ = new MapColor(14, 0xFFFCF5);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_MAGENTA = new MapColor(16, 0xB24CD8);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE5E533);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 0x7FCC19);
    public static final MapColor COLOR_PINK = new MapColor(20, 0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CDBD5);
    public static final MapColor LAPIS = new MapColor(32, 0x4A80FF);
    public static final MapColor EMERALD = new MapColor(33, 0x00D93A);
    public static final MapColor PODZOL = new MapColor(34, 0x815631);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(44, 0x392923);
    public static final MapColor TERRACOTTA_CYAN = new MapColor(46, 0x575C5C);
    /**
     * Only these ids get a colour here, so any other id, including the remaining terracotta shades
     * that Minecraft defines, resolves to NONE and packs to 0.
     */
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    /** col: the RGB24 base colour */
    public final int f_283871_;
    public final int id;

    private MapColor(int id, int rgb) {
        this.id = id;
        this.f_283871_ = rgb;
        BY_ID[id] = this;
    }

    public static MapColor byId(int id) {
        // An id outside 0..63 gives NONE here, whereas Minecraft's byId checks the index and
        // throws.
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? NONE : color;
    }

    /** The base colour scaled by the brightness, as ABGR with full alpha; NONE gives 0. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int r = (f_283871_ >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (f_283871_ >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (f_283871_ & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    /** getColorFromPackedId: packed = id * 4 + brightness */
    public static int m_284315_(int packedId) {
        int packed = packedId & 0xFF;
        return byId(packed >> 2).calculateRGBColor(Brightness.byId(packed & 3));
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) { this.id = id; this.modifier = modifier; }

        /**
         * The id is masked, so 5 gives NORMAL here, whereas Minecraft's byId rejects ids past the
         * enum.
         */
        public static Brightness byId(int id) { return values()[id & 3]; }
    }
}
