/*
 * Carries one server-side particle command to clients as a tagged record. The kind field selects
 * which of the other fields are meaningful, and the factories fill unused ones with empty strings,
 * -1 or 0, empty collections and the shared Vec3 constant. write and read must stay mirror images:
 * both handle the kind byte and the three position doubles first, then the same kind-specific
 * fields in the same order. Any field added to one branch of write needs the matching read in the
 * same branch. Flight commands reuse one flight number across start, move and end.
 */
package com.evbeza.common.combat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authored particle command. Effect payloads carry an effect key plus dynamic values;
 * flight payloads carry only the flight's transform frame.
 */
public record PalVfxPacket(
        int kind,
        String effect,
        Vec3 at,
        int entity,
        String attack,
        String locator,
        float tick,
        Map<String, Float> vars,
        int flight,
        Vec3 direction,
        List<String> attached) {
    /**
     * Kind tags are written as the first byte; read turns any tag it does not recognise into
     * FLIGHT_END.
     */
    public static final int EFFECT = 0;
    public static final int FLIGHT_START = 1;
    public static final int FLIGHT_MOVE = 2;
    public static final int FLIGHT_END = 3;
    /**
     * Length limit for effect, attack and attached ids on both sides; locators and variable names
     * use 32 instead.
     */
    private static final int MAX_TEXT = 128;
    /**
     * World-space effect with entity -1, so write sends no attack, locator or tick for it. A null
     * vars map becomes empty, which write relies on because it iterates vars.
     */
    public static PalVfxPacket effect(String effect, Vec3 at, Map<String, Float> vars) {
        return new PalVfxPacket(EFFECT, effect, at, -1, "", "", 0.0f, vars == null ? Map.of() : vars, 0, Vec3.f_82478_, List.of());
    }

    /** A locator-anchored visual; unlike {@link #flightStart} it is not a weapon flight. */
    public static PalVfxPacket anchored(String effect, Vec3 at, int entity, String attack, String locator, float tick) {
        return new PalVfxPacket(EFFECT, effect, at, entity, attack, locator, tick, Map.of(), 0, Vec3.f_82478_, List.of());
    }

    /**
     * Only FLIGHT_START carries the attack id and attached list; move and end commands identify
     * the flight by its number alone.
     */
    public static PalVfxPacket flightStart(int flight, String attack, Vec3 at, Vec3 direction, List<String> attached) {
        return new PalVfxPacket(FLIGHT_START, "", at, -1, attack, "", 0.0f, Map.of(), flight, direction, attached);
    }

    public static PalVfxPacket flightMove(int flight, Vec3 at, Vec3 direction) {
        return new PalVfxPacket(FLIGHT_MOVE, "", at, -1, "", "", 0.0f, Map.of(), flight, direction, List.of());
    }

    public static PalVfxPacket flightEnd(int flight, Vec3 at) {
        return new PalVfxPacket(FLIGHT_END, "", at, -1, "", "", 0.0f, Map.of(), flight, Vec3.f_82478_, List.of());
    }

    /**
     * The position is written for every kind, so even FLIGHT_END carries a location.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeByte(kind);
        buffer.writeDouble(at.f_82479_);
        buffer.writeDouble(at.f_82480_);
        buffer.writeDouble(at.f_82481_);
        switch (kind) {
            case EFFECT -> {
                buffer.m_130072_(effect, MAX_TEXT);
                // -1 is the detached/world-space encoding, sent as 0.
                buffer.m_130130_(entity + 1);
                // The anchor fields are on the wire only when entity is non-negative, and read
                // tests the decoded value the same way. For example, entity 5 goes out as 6, comes
                // back as 5 and triggers the three extra reads, while -1 goes out as 0 and skips
                // them.
                if (entity >= 0) {
                    buffer.m_130072_(attack, MAX_TEXT);
                    buffer.m_130072_(locator, 32);
                    buffer.writeFloat(tick);
                }
                // The pair count precedes the pairs; read consumes at most 16 of them.
                buffer.m_130130_(vars.size());
                for (Map.Entry<String, Float> entry : vars.entrySet()) {
                    buffer.m_130072_(entry.getKey(), 32);
                    buffer.writeFloat(entry.getValue());
                }
            }
            // Attached ids go out in list order; read keeps at most 8.
            case FLIGHT_START -> {
                buffer.m_130130_(flight);
                buffer.m_130072_(attack, MAX_TEXT);
                writeDirection(buffer);
                buffer.m_130130_(attached.size());
                for (String id : attached) buffer.m_130072_(id, MAX_TEXT);
            }
            case FLIGHT_MOVE -> {
                buffer.m_130130_(flight);
                writeDirection(buffer);
            }
            // FLIGHT_END, and any other kind, writes only the flight number after the position.
            default -> buffer.m_130130_(flight);
        }
    }

    /**
     * Components are narrowed to float, so a receiver sees the direction at float precision.
     */
    private void writeDirection(FriendlyByteBuf buffer) {
        buffer.writeFloat((float) direction.f_82479_);
        buffer.writeFloat((float) direction.f_82480_);
        buffer.writeFloat((float) direction.f_82481_);
    }

    public static PalVfxPacket read(FriendlyByteBuf buffer) {
        // The kind byte comes back as a signed value; anything other than 0, 1 or 2 falls to the
        // default branch.
        int kind = buffer.readByte();
        Vec3 at = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return switch (kind) {
            case EFFECT -> {
                String effect = buffer.m_130136_(MAX_TEXT);
                int entity = buffer.m_130242_() - 1;
                String attack = "";
                String locator = "";
                float tick = 0.0f;
                if (entity >= 0) {
                    attack = buffer.m_130136_(MAX_TEXT);
                    locator = buffer.m_130136_(32);
                    tick = buffer.readFloat();
                }
                int count = Math.min(16, buffer.m_130242_());
                // A LinkedHashMap keeps the pairs in wire order; a repeated name keeps only its
                // last value.
                Map<String, Float> vars = new LinkedHashMap<>();
                for (int index = 0; index < count; index++) {
                    vars.put(buffer.m_130136_(32), buffer.readFloat());
                }
                yield new PalVfxPacket(kind, effect, at, entity, attack, locator, tick, vars, 0, Vec3.f_82478_, List.of());
            }
            case FLIGHT_START -> {
                int flight = buffer.m_130242_();
                String attack = buffer.m_130136_(MAX_TEXT);
                Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
                int count = Math.min(8, buffer.m_130242_());
                List<String> attached = new ArrayList<>();
                for (int index = 0; index < count; index++) attached.add(buffer.m_130136_(MAX_TEXT));
                yield new PalVfxPacket(kind, "", at, -1, attack, "", 0.0f, Map.of(), flight, direction, attached);
            }
            case FLIGHT_MOVE -> {
                int flight = buffer.m_130242_();
                Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
                yield new PalVfxPacket(kind, "", at, -1, "", "", 0.0f, Map.of(), flight, direction, List.of());
            }
            // Rebuilt with kind FLIGHT_END whatever tag was read, so an unknown tag is normalized
            // rather than echoed.
            default -> new PalVfxPacket(FLIGHT_END, "", at, -1, "", "", 0.0f, Map.of(), buffer.m_130242_(), Vec3.f_82478_, List.of());
        };
    }
}
