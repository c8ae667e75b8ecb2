/*
 * Maps stored combat-mode ids to three modes, each with a display label.
 */
package com.evbeza.common.combat;

public enum PalCombatMode {
    DEFEND("defend", "Defender"),
    AGGRESSIVE("aggressive", "Agresivo"),
    PASSIVE("passive", "No atacar");

    private final String id;
    private final String label;

    PalCombatMode(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    /**
     * A null value gives DEFEND, while any non-null id that matches no mode exactly
     * (case-sensitive) gives PASSIVE.
     */
    public static PalCombatMode fromStored(String value) {
        if (value == null) {
            return DEFEND;
        }
        for (PalCombatMode mode : values()) {
            if (mode.id.equals(value)) {
                return mode;
            }
        }
        return PASSIVE;
    }
}
