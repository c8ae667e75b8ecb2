/*
 * Cleans a travel name into one normalized form and rejects names longer than 32 code points.
 */
package com.evbeza.common.content;

import java.text.Normalizer;

/** Canonicalizes travel names and enforces their length limit. */
public final class PalTravelNameRules {
    public static final int MAX_CODE_POINTS = 32;

    private PalTravelNameRules() {}

    public static String clean(String raw) {
        // NFC; drop "§" and the character after it; turn whitespace runs into one space; remove
        // control and format characters; collapse the spaces this can leave; trim. For example, "
        // A§cB\t\tC " becomes "AB C". A null input yields "".
        String value = Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFC)
                .replaceAll("(?s)§.?", "")
                .replaceAll("(?U)\\s+", " ")
                .replaceAll("[\\p{Cc}\\p{Cf}]", "")
                .replaceAll(" {2,}", " ")
                .trim();
        // Counts code points, so a character outside the Basic Multilingual Plane counts once.
        if (value.codePointCount(0, value.length()) > MAX_CODE_POINTS) {
            throw new IllegalArgumentException("evbeza.travel.name_too_long");
        }
        return value;
    }
}
