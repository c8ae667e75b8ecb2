/*
 * Loads the operator item catalog once, from a bundled JSON resource, when the class is first
 * initialised. The file supplies loose item ids and named kits of item and count rows. rows turns
 * a text request into a list of rows to hand out. A missing or malformed resource makes the class
 * unusable.
 */
package com.evbeza.common.admin;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PalAdminCatalog {
    public record Row(String item, int count) {}
    /**
     * Within this class, ITEMS only widens which single item ids rows accepts; it is not part of
     * ALL_ITEMS.
     */
    public static final List<String> ITEMS;

    public static final List<String> ALL_ITEMS;

    public static final Map<String, List<Row>> KITS;

    static {
        try (var input = PalAdminCatalog.class.getResourceAsStream("/data/palforge/admin/catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing operator catalog");
            var data = JsonParser.parseReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("schema").getAsInt() != 1) throw new IllegalStateException("Unknown operator catalog schema");
            var items = new ArrayList<String>();
            data.getAsJsonArray("items").forEach(element -> items.add(element.getAsString()));
            ITEMS = List.copyOf(items);
            var kits = new LinkedHashMap<String, List<Row>>();
            data.getAsJsonObject("kits").entrySet().forEach(entry -> {
                var rows = new ArrayList<Row>();
                entry.getValue().getAsJsonArray().forEach(element -> {
                    var row = element.getAsJsonObject();
                    rows.add(new Row(row.get("item").getAsString(), row.get("count").getAsInt()));
                });
                kits.put(entry.getKey(), List.copyOf(rows));
            });
            KITS = Collections.unmodifiableMap(kits);
            // Runs after KITS is filled, collecting every item id used by any kit, dropping
            // repeats and sorting lexically.
            ALL_ITEMS = KITS.values().stream().flatMap(Collection::stream)
                    .map(Row::item).distinct().sorted().toList();
        } catch (Exception failure) {
            // Wraps any failure, including a null JSON field or a wrong type, so the first use of
            // the class fails outright instead of exposing half-built lists.
            throw new ExceptionInInitializerError(failure);
        }
    }

    private PalAdminCatalog() {}

    /**
     * The request is trimmed and lower-cased with Locale.ROOT, so " Lamball " becomes "lamball".
     * The word "all" is checked before the kit lookup; it returns every kit item once with count
     * 1, not the kit counts.
     */
    public static List<Row> rows(String request) {
        var what = request.trim().toLowerCase(Locale.ROOT);
        if ("all".equals(what)) return ALL_ITEMS.stream().map(item -> new Row(item, 1)).toList();
        if (KITS.containsKey(what)) return KITS.get(what);
        // A bare name gets the palforge namespace: "lamball" becomes "palforge:lamball", while
        // "minecraft:stone" is kept as is. The result must appear in a kit or in ITEMS.
        var item = what.contains(":") ? what : "palforge:" + what;
        if (!ALL_ITEMS.contains(item) && !ITEMS.contains(item))
            throw new IllegalArgumentException("evbeza.admin.unknown_kit");
        return List.of(new Row(item, 1));
    }

}
