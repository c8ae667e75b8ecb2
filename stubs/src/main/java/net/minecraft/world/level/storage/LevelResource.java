// Stand-in for Minecraft's LevelResource (a named folder inside the world folder).
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return "/" + this.id;
    }
}
