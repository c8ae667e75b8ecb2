/*
 * Loads a JSON mount description from the classpath once, when the class initializes. A missing
 * file, an unreadable file or a schema other than 1 throws IllegalStateException there. muzzle
 * interpolates a socket position over a looping per-gait timeline. impactBurst and trailOffset
 * read single fixed values from the same data.
 */
package com.evbeza.common.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

public final class JetragonMountData {
    private static final JsonObject DATA = load();
    /**
     * Gait numbers 0, 1 and 2 map to these names, and muzzle clamps other values into that range.
     */
    private static final String[] GAITS = {"hover", "flight", "fast"};

    private JetragonMountData() {}

    private static JsonObject load() {
        try (InputStream stream = JetragonMountData.class.getResourceAsStream("/assets/palforge/metadata/jetragon_mount.json")) {
            if (stream == null) throw new IllegalStateException("Missing Jetragon mount contract");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("schema").getAsInt() != 1) throw new IllegalStateException("Unsupported Jetragon mount contract");
            return data;
        } catch (IOException failure) { throw new IllegalStateException("Cannot read mount contract", failure); }
    }

    /**
     * Example: gait 1 with a 1.0 s cycle and age 25 gives time 1.25 % 1.0 = 0.25 and index 5. mix
     * is then (0.25 - t5) / (t6 - t5), clamped to 0..1, where each row's element 0 is its time.
     * Side 0 reads each row's element 1, and any other side reads element 2. Negative age is
     * treated as 0.
     */
    public static Vec3 muzzle(int gait, int age, int side) {
        String name = GAITS[Math.max(0, Math.min(2, gait))];
        double cycle = DATA.getAsJsonObject("cycles").get(name).getAsDouble();
        double time = (Math.max(0, age) / 20.0) % cycle;
        JsonArray rows = DATA.getAsJsonObject("sockets").getAsJsonArray(name);
        // Steps through rows at 20 per second. The cap at size - 2 keeps index + 1 inside the
        // array when time runs past the last row.
        int index = Math.min(rows.size() - 2, (int) Math.floor(time * 20.0));
        JsonArray first = rows.get(index).getAsJsonArray();
        JsonArray last = rows.get(index + 1).getAsJsonArray();
        double mix = Math.max(0.0, Math.min(1.0, (time - first.get(0).getAsDouble()) / (last.get(0).getAsDouble() - first.get(0).getAsDouble())));
        JsonArray from = first.get(side == 0 ? 1 : 2).getAsJsonArray();
        JsonArray to = last.get(side == 0 ? 1 : 2).getAsJsonArray();
        return new Vec3(
                from.get(0).getAsDouble() + (to.get(0).getAsDouble() - from.get(0).getAsDouble()) * mix,
                from.get(1).getAsDouble() + (to.get(1).getAsDouble() - from.get(1).getAsDouble()) * mix,
                from.get(2).getAsDouble() + (to.get(2).getAsDouble() - from.get(2).getAsDouble()) * mix);
    }

    public static int impactBurst() { return DATA.getAsJsonObject("impact").get("burst").getAsInt(); }
    /**
     * The pixel value on the third axis is divided by 16.
     */
    public static double trailOffset() { return DATA.getAsJsonObject("missile").getAsJsonArray("trailLocatorPixels").get(2).getAsDouble() / 16.0; }
}
