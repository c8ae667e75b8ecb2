/*
 * Models the four repeating stages of a crop plot. Each stage carries a string id, the skill a
 * worker needs and its work ticks, and next() cycles planting, watering, growing, harvesting, then
 * back to planting.
 */
package com.evbeza.common.base;

enum BaseCropPhase {
    PLANTING("planting", "planting", 120),
    WATERING("watering", "watering", 120),
    /**
     * The empty skill marks the only stage that needs no worker, because requiresWorker tests for
     * an empty skill.
     */
    GROWING("growing", "", 0),
    HARVESTING("harvesting", "gathering", 160);

    private final String id;
    private final String skill;
    private final int workTicks;

    BaseCropPhase(String id, String skill, int workTicks) {
        this.id = id;
        this.skill = skill;
        this.workTicks = workTicks;
    }

    String id() {
        return this.id;
    }

    String skill() {
        return this.skill;
    }

    int workTicks() {
        return this.workTicks;
    }

    boolean requiresWorker() {
        return !this.skill.isEmpty();
    }

    BaseCropPhase next() {
        return switch (this) {
            case PLANTING -> WATERING;
            case WATERING -> GROWING;
            case GROWING -> HARVESTING;
            case HARVESTING -> PLANTING;
        };
    }

    /**
     * Returns null for an unknown id, so callers must handle that case.
     */
    static BaseCropPhase byId(String id) {
        for (BaseCropPhase phase : values()) {
            if (phase.id.equals(id)) return phase;
        }
        return null;
    }
}
