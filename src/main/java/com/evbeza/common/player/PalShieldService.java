/*
 * Keeps a live shield state per player for palforge shield items in inventory slot 40 (held in the
 * variable named offhand), regenerating charge on server ticks, spending it to absorb damage and
 * persisting it into the item's tag. tick drives the cycle: it builds a State from the item tag
 * through restore, advances it, then stores it back through write with armed values. absorb
 * changes the same cached State between ticks. When the shield leaves slot 40 or the player
 * leaves, settleMoved writes the real unarmed values onto whichever inventory stack carries the
 * same identity.
 */
package com.evbeza.common.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

/** Tracks charge and wear of the shields carried in a player's offhand. */
public final class PalShieldService {
    private static final String TAG = "palforgeShieldV1";
    /**
     * Counted in server ticks: regeneration waits until this many elapsed ticks have passed, and
     * the count restarts after every absorbed hit or identity conflict.
     */
    private static final int DELAY = 500;
    /**
     * Maps an item path in the palforge namespace to its maximum charge and to the wear at which
     * the shield is removed from slot 40.
     */
    private static final Map<String, Spec> SPECS = Map.of(
            "mega_shield", new Spec(8, 1_500),
            "giga_shield", new Spec(14, 2_250),
            "hyper_shield", new Spec(24, 3_500),
            "ultra_shield", new Spec(36, 20_000),
            "advanced_shield", new Spec(44, 21_000),
            "ancient_shield", new Spec(56, 22_000));
    /**
     * Keyed by player UUID; an entry is created only by tick, for a player holding a shield in
     * slot 40.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    private static final Set<UUID> SEEN = new HashSet<>();
    private static MinecraftServer activeServer;

    private PalShieldService() {}

    /**
     * Returns null unless the stack's registry id is in the palforge namespace and its path is a
     * key of SPECS.
     */
    private static Spec spec(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return "palforge".equals(id.m_135827_()) ? SPECS.get(id.m_135815_()) : null;
    }

    public static void tick(MinecraftServer server) {
        if (activeServer != server) {
            // A new server restarts its tick count, so state cached for the previous one is dropped.
            activeServer = server;
            ACTIVE.clear();
        }
        // Work runs only on every fourth server tick, so a normal run sees an elapsed gap of 4
        // ticks.
        if (server.m_129921_() % 4 != 0) return;
        SEEN.clear();
        // The first pass counts how many stacks across all online players carry each shield
        // identity, so a copied shield is caught below.
        Map<UUID, Integer> identityCounts = new HashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            SEEN.add(player.m_20148_());
            for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
                UUID id = identity(player.m_150109_().m_8020_(index));
                if (id != null) identityCounts.merge(id, 1, Integer::sum);
            }
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID owner = player.m_20148_();
            ItemStack offhand = player.m_150109_().m_8020_(40);
            Spec spec = spec(offhand);
            State previous = ACTIVE.get(owner);
            UUID seenId = identity(offhand);
            // The cached shield was removed or replaced by one with another identity, so its real
            // values go back to the stack carrying its id before the entry is dropped.
            if (previous != null && (spec == null || !previous.id.equals(seenId))) {
                settleMoved(player, previous);
                ACTIVE.remove(owner);
            }
            // Players who hold no shield or fail the three status checks are skipped, and any
            // entry they still have is left unchanged.
            if (spec == null || player.m_7500_() || player.m_5833_() || !player.m_6084_()) continue;
            State state = ACTIVE.get(owner);
            if (state == null) {
                state = restore(offhand, spec, server.m_129921_());
                ACTIVE.put(owner, state);
            } else {
                // Elapsed ticks are clamped to 0..20, so a long gap credits at most 20 ticks. Only
                // ticks past the remaining delay regenerate: with delay 3 and elapsed 4, active is
                // 1 and delay becomes 0. Each active tick adds 1% of capacity, so capacity 8 gains
                // 0.08 per tick.
                long elapsed = Math.max(0, Math.min(20, server.m_129921_() - state.lastTick));
                int active = (int) Math.max(0, elapsed - state.delay);
                state.delay = (int) Math.max(0, state.delay - elapsed);
                if (state.wear < spec.durability) {
                    state.charge = Math.min(spec.capacity, state.charge + active * spec.capacity * 0.2 / 20);
                }
                state.lastTick = server.m_129921_();
            }
            // An id missing from the counts is treated as unique, because getOrDefault returns 1.
            if (!state.type.equals(BuiltInRegistries.f_257033_.m_7981_(offhand.m_41720_()).m_135815_())
                    || identityCounts.getOrDefault(state.id, 1) > 1) {
                // A changed item type or a duplicated shield identity gets no charge.
                state.charge = 0;
                state.delay = DELAY;
            }
            // Wear that absorb pushed to durability empties slot 40 and drops the state without
            // writing it back.
            if (state.wear >= spec.durability) {
                player.m_150109_().m_6836_(40, ItemStack.f_41583_);
                ACTIVE.remove(owner);
                continue;
            }
            // Storing armed values means a stack that is later read without settleMoved restores
            // with zero charge, a full delay and wear raised by the unspent charge.
            write(offhand, state, spec, true);
            player.m_150109_().m_6596_();
        }
        ACTIVE.keySet().removeIf(id -> !SEEN.contains(id));
    }

    /**
     * A tag is accepted only with version 1, an id, charge in 0..capacity, wear in 0..durability
     * and delay in 0..DELAY. A stack with no tag starts at full capacity with a new id, and a
     * rejected tag gives zero charge and a new id. An accepted armed tag restores zero charge and
     * a full delay, and wear never falls below the stack's damage value.
     */
    private static State restore(ItemStack stack, Spec spec, long now) {
        State state = new State();
        state.type = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        state.lastTick = now;
        CompoundTag raw = stack.m_41737_(TAG);
        boolean valid = raw != null
                && raw.m_128451_("v") == 1
                && raw.m_128403_("id")
                && Double.isFinite(raw.m_128459_("charge"))
                && raw.m_128459_("charge") >= 0
                && raw.m_128459_("charge") <= spec.capacity
                && Double.isFinite(raw.m_128459_("wear"))
                && raw.m_128459_("wear") >= 0
                && raw.m_128459_("wear") <= spec.durability
                && raw.m_128451_("delay") >= 0
                && raw.m_128451_("delay") <= DELAY;
        // A shield with existing state but no readable immutable identity is damaged authority,
        // not an excuse to mint a fresh full charge.
        state.id = valid ? raw.m_128342_("id") : UUID.randomUUID();
        state.charge = valid
                ? (raw.m_128471_("armed") ? 0 : raw.m_128459_("charge"))
                : (raw == null ? spec.capacity : 0);
        state.wear = valid
                ? Math.max(raw.m_128459_("wear"), stack.m_41773_())
                : (stack.m_41773_());
        state.delay = valid && raw.m_128471_("armed") ? DELAY : (valid ? raw.m_128451_("delay") : 0);
        return state;
    }

    /**
     * Example with armed true, wear 100.2 and charge 5: the tag stores charge 0 and wear
     * ceil(105.2) = 106, while unarmed it stores 5 and 100.2. The damage value is floor(wear)
     * capped at durability - 1, so 1499 for durability 1500.
     */
    private static void write(ItemStack stack, State state, Spec spec, boolean armed) {
        CompoundTag raw = stack.m_41698_(TAG);
        raw.m_128405_("v", 1);
        raw.m_128362_("id", state.id);
        raw.m_128347_("charge", armed ? 0 : state.charge);
        raw.m_128347_("wear", armed ? Math.min(spec.durability, Math.ceil(state.wear + state.charge)) : state.wear);
        raw.m_128405_("delay", armed ? DELAY : state.delay);
        raw.m_128379_("armed", armed);
        stack.m_41721_((int) Math.min(spec.durability - 1, Math.floor(state.wear)));
    }

    /**
     * A stack gets an id only once write has stored a tag on it.
     */
    private static UUID identity(ItemStack stack) {
        if (spec(stack) == null) return null;
        CompoundTag raw = stack.m_41737_(TAG);
        return raw != null && raw.m_128403_("id") ? raw.m_128342_("id") : null;
    }

    /**
     * Only the first stack that matches both the id and the type recorded by restore receives the
     * values. If none matches, the state is lost.
     */
    private static void settleMoved(ServerPlayer player, State state) {
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (!state.id.equals(identity(stack))) continue;
            Spec spec = spec(stack);
            if (spec != null && state.type.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_())) {
                write(stack, state, spec, false);
                player.m_150109_().m_6596_();
                return;
            }
        }
    }

    public static Absorption absorb(ServerPlayer player, DamageSource source, float amount) {
        if (amount <= 0 || player.m_7500_() || player.m_5833_() || bypasses(source)) {
            return new Absorption(amount, false);
        }
        State state = ACTIVE.get(player.m_20148_());
        if (state == null) return new Absorption(amount, false);
        ItemStack offhand = player.m_150109_().m_8020_(40);
        Spec spec = spec(offhand);
        if (spec == null || !state.id.equals(identity(offhand)) || state.wear >= spec.durability) {
            return new Absorption(amount, false);
        }
        // Example: with amount 10, charge 5 and wear 1497 of 1500, the shield absorbs 3, leaving 7
        // damage, charge 2 and wear 1500, so the next tick empties slot 40.
        double absorbed = Math.max(0, Math.min(amount, Math.min(state.charge, spec.durability - state.wear)));
        if (absorbed == 0) return new Absorption(amount, false);
        state.charge -= absorbed;
        state.wear += absorbed;
        // Every absorbed hit restarts the regeneration delay.
        state.delay = DELAY;
        return new Absorption((float) Math.max(0, amount - absorbed), true);
    }

    // Damage that a shield never absorbs.
    private static boolean bypasses(DamageSource source) {
        // Besides the damage type tag check, the five listed cause names bypass the shield.
        String cause = source.m_19385_();
        return source.m_269533_(DamageTypeTags.f_268738_)
                || cause.equals("starve")
                || cause.equals("drown")
                || cause.equals("inWall")
                || cause.equals("outOfWorld")
                || cause.equals("genericKill");
    }

    /**
     * Reads only the cached state, so it stays 0 until tick has built one.
     */
    public static float charge(ServerPlayer player) {
        State state = ACTIVE.get(player.m_20148_());
        return state == null ? 0 : (float) state.charge;
    }

    /**
     * Reads the slot 40 item directly, so it can be non-zero while charge is still 0.
     */
    public static float capacity(ServerPlayer player) {
        Spec spec = spec(player.m_150109_().m_8020_(40));
        return spec == null ? 0 : (float) spec.capacity;
    }

    /**
     * Settling on leave means the item tag carries the real charge rather than the armed values.
     */
    public static void leave(ServerPlayer player) {
        State state = ACTIVE.remove(player.m_20148_());
        if (state != null) settleMoved(player, state);
    }

    public record Absorption(float remaining, boolean absorbed) {}

    private record Spec(int capacity, int durability) {}

    /**
     * Mutable and shared between tick and absorb through ACTIVE.
     */
    private static final class State {
        UUID id;
        String type;
        double charge;
        double wear;
        int delay;
        long lastTick;
    }
}
