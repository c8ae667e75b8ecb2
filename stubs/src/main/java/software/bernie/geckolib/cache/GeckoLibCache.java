// Stand-in for GeckoLib's GeckoLibCache (geo models baked from assets/<ns>/geo/**.geo.json on the classpath, on first use and on reload).
package software.bernie.geckolib.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class GeckoLibCache {
    private static ResourceManager resources = new ResourceManager.ClasspathResources("assets");
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();

    private GeckoLibCache() {}

    /** The baked models by resource location; a model is read the first time it is asked for. */
    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        // Unlike GeckoLib, which bakes every model when resources reload and hands back that map,
        // this returns a new view on each call that reads from the classpath, or from the manager
        // last given to reload.
        return new LazyModels();
    }

    /** Drops every baked model; they are read again from the given resources. */
    public static void reload(ResourceManager manager) {
        resources = manager;
        MODELS.clear();
    }

    private static final class LazyModels extends java.util.AbstractMap<ResourceLocation, BakedGeoModel> {
        @Override
        public BakedGeoModel get(Object key) {
            if (!(key instanceof ResourceLocation id)) return null;
            if (!MODELS.containsKey(id)) MODELS.put(id, load(id));
            return MODELS.get(id);
        }

        @Override
        public boolean containsKey(Object key) { return this.get(key) != null; }

        @Override
        public java.util.Set<Entry<ResourceLocation, BakedGeoModel>> entrySet() {
            java.util.Set<Entry<ResourceLocation, BakedGeoModel>> out = new java.util.HashSet<>();
            // Only models already looked up appear here, so iterating or sizing this view shows
            // what was requested, not every model in the assets.
            for (Map.Entry<ResourceLocation, BakedGeoModel> entry : MODELS.entrySet())
                if (entry.getValue() != null) out.add(entry);
            return out;
        }
    }

    private static BakedGeoModel load(ResourceLocation id) {
        Optional<Resource> resource = resources.m_213713_(id);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            if (geometries == null || geometries.isEmpty()) return new BakedGeoModel(List.of());
            JsonObject geometry = geometries.get(0).getAsJsonObject();
            JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
            float textureWidth = description.has("texture_width") ? description.get("texture_width").getAsFloat() : 16;
            float textureHeight = description.has("texture_height") ? description.get("texture_height").getAsFloat() : 16;
            return bake(geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray(), textureWidth, textureHeight);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read geo model " + id + ": " + e.getMessage(), e);
        }
    }

    private static BakedGeoModel bake(JsonArray bones, float textureWidth, float textureHeight) {
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            byName.put(bone.get("name").getAsString(), bone);
        }
        Map<String, GeoBone> baked = new HashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (String name : byName.keySet()) bakeBone(name, byName, baked, top);
        return new BakedGeoModel(top);
    }

    private static GeoBone bakeBone(String name, Map<String, JsonObject> byName, Map<String, GeoBone> baked, List<GeoBone> top) {
        GeoBone done = baked.get(name);
        if (done != null) return done;
        JsonObject json = byName.get(name);
        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
        GeoBone parent = parentName != null && byName.containsKey(parentName) ? bakeBone(parentName, byName, baked, top) : null;
        GeoBone bone = new GeoBone(parent, name, json.has("neverRender") ? json.get("neverRender").getAsBoolean() : null);
        float[] pivot = vector(json, "pivot");
        bone.setPivotX(-pivot[0]);
        bone.setPivotY(pivot[1]);
        bone.setPivotZ(pivot[2]);
        float[] rotation = vector(json, "rotation");
        bone.setRotX((float) -Math.toRadians(rotation[0]));
        bone.setRotY((float) -Math.toRadians(rotation[1]));
        bone.setRotZ((float) Math.toRadians(rotation[2]));
        if (json.has("cubes")) for (JsonElement cube : json.getAsJsonArray("cubes")) bone.getCubes().add(cube(cube.getAsJsonObject()));
        bone.saveInitialSnapshot();
        baked.put(name, bone);
        if (parent == null) top.add(bone);
        else parent.getChildBones().add(bone);
        return bone;
    }

    private static GeoCube cube(JsonObject json) {
        float[] origin = vector(json, "origin");
        float[] size = vector(json, "size");
        float[] pivot = json.has("pivot") ? vector(json, "pivot") : new float[] {origin[0] + size[0] / 2, origin[1] + size[1] / 2, origin[2] + size[2] / 2};
        float[] rotation = vector(json, "rotation");
        double inflate = json.has("inflate") ? json.get("inflate").getAsDouble() : 0;
        // The corners come from origin and size alone and inflate is only stored in the cube,
        // whereas GeckoLib widens the box by inflate on each side.
        float x0 = -(origin[0] + size[0]) / 16.0F;
        float y0 = origin[1] / 16.0F;
        float z0 = origin[2] / 16.0F;
        float x1 = x0 + size[0] / 16.0F;
        float y1 = y0 + size[1] / 16.0F;
        float z1 = z0 + size[2] / 16.0F;
        GeoQuad[] quads = {
            quad(Direction.WEST, x0, y0, z0, x0, y1, z1),
            quad(Direction.EAST, x1, y0, z0, x1, y1, z1),
            quad(Direction.NORTH, x0, y0, z0, x1, y1, z0),
            quad(Direction.SOUTH, x0, y0, z1, x1, y1, z1),
            quad(Direction.UP, x0, y1, z0, x1, y1, z1),
            quad(Direction.DOWN, x0, y0, z0, x1, y0, z1)};
        return new GeoCube(quads, new Vec3(-pivot[0], pivot[1], pivot[2]),
                new Vec3(-Math.toRadians(rotation[0]), -Math.toRadians(rotation[1]), Math.toRadians(rotation[2])),
                new Vec3(size[0], size[1], size[2]), inflate, json.has("mirror") && json.get("mirror").getAsBoolean());
    }

    /** A face as four corners of the box spanned by the two points (one coordinate is shared). */
    private static GeoQuad quad(Direction direction, float ax, float ay, float az, float bx, float by, float bz) {
        GeoVertex[] vertices;
        if (ax == bx) {
            vertices = new GeoVertex[] {vertex(ax, ay, az), vertex(ax, by, az), vertex(ax, by, bz), vertex(ax, ay, bz)};
        } else if (ay == by) {
            vertices = new GeoVertex[] {vertex(ax, ay, az), vertex(bx, ay, az), vertex(bx, ay, bz), vertex(ax, ay, bz)};
        } else {
            vertices = new GeoVertex[] {vertex(ax, ay, az), vertex(bx, ay, az), vertex(bx, by, az), vertex(ax, by, az)};
        }
        return new GeoQuad(vertices, new Vector3f(direction.m_122429_(), direction.m_122430_(), direction.m_122431_()), direction);
    }

    /**
     * Every corner gets texture coordinates 0,0, so no UV mapping is done here, unlike GeckoLib,
     * which derives them from each face's UV data and the texture size.
     */
    private static GeoVertex vertex(float x, float y, float z) { return new GeoVertex(new Vector3f(x, y, z), 0, 0); }

    private static float[] vector(JsonObject json, String key) {
        float[] out = new float[3];
        if (!json.has(key) || !json.get(key).isJsonArray()) return out;
        JsonArray array = json.getAsJsonArray(key);
        for (int i = 0; i < 3 && i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        return out;
    }
}
