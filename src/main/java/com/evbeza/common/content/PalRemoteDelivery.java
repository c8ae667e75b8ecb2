/*
 * Gives each online player one party remote item after they have captured a pal, and writes a
 * receipt into trainer data so the item is given only once. tick runs every 40 server ticks and
 * calls deliver for each online player, announcing DELIVERED and announcing FULL only once per
 * stretch of full inventory. status looks for a remote in the offhand, the two carried cursor
 * stacks and the main inventory. give puts the item in the first empty main slot. recordDelivery
 * saves player data and writes the receipt only after the saved inventory reads back equal to the
 * live one. The receipt must be the player's own UUID, and any other value throws
 * evbeza.remote.invalid_receipt.
 */
package com.evbeza.common.content;

import com.evbeza.common.collection.PalRecoveryErrors;
import com.evbeza.common.collection.TrainerData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

public final class PalRemoteDelivery {
    public static final String RECEIVED = "partyRemoteReceived";
    private static final ResourceLocation REMOTE = new ResourceLocation("palforge", "party_remote");
    /**
     * Holds, for each server, the players already told their inventory is full. The map has weak
     * keys, and stop drops a server's entry.
     */
    private static final Map<MinecraftServer, Set<UUID>> FULL = new WeakHashMap<>();

    public enum Status { HELD, MISSING, FULL, UNAVAILABLE }
    public enum Result { DELIVERED, EXISTING, FULL, UNAVAILABLE, RECEIVED, NO_CAPTURE }

    private PalRemoteDelivery() {}

    /**
     * A stack matches by its registry id alone, whatever its count or tags.
     */
    private static boolean remote(ItemStack stack) {
        return !stack.m_41619_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(REMOTE);
    }

    public static Status status(ServerPlayer player) {
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()) {
            return Status.UNAVAILABLE;
        }
        // A remote on either carried cursor stack counts as HELD, as does one in the offhand.
        if (remote(player.m_21206_()) || remote(player.f_36096_.m_142621_())
                || remote(player.f_36095_.m_142621_())) {
            return Status.HELD;
        }
        var empty = false;
        for (var stack : player.m_150109_().f_35974_) {
            if (remote(stack)) {
                return Status.HELD;
            }
            // MISSING means no remote and at least one free main slot, and FULL means no remote
            // and no free slot. A remote found anywhere wins over either.
            empty |= stack.m_41619_();
        }
        return empty ? Status.MISSING : Status.FULL;
    }

    public static boolean received(ServerPlayer player) {
        CompoundTag features = TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).features;
        if (!features.m_128441_(RECEIVED)) {
            return false;
        }
        // A receipt that is present but not a UUID, or is another player's UUID, is treated as an
        // error rather than as not received.
        if (!features.m_128403_(RECEIVED) || !features.m_128342_(RECEIVED).equals(player.m_20148_())) {
            throw new IllegalStateException("evbeza.remote.invalid_receipt");
        }
        return true;
    }

    /**
     * deliver gives the item only to an available player with no receipt who owns at least one pal
     * record.
     */
    public static Result deliver(ServerPlayer player) {
        if (status(player) == Status.UNAVAILABLE) return Result.UNAVAILABLE;
        if (received(player)) return Result.RECEIVED;
        if (TrainerData.get(player.f_8924_).snapshot(player.m_20148_()).pals.isEmpty()) return Result.NO_CAPTURE;
        return give(player);
    }

    public static Result give(ServerPlayer player) {
        var status = status(player);
        if (status == Status.UNAVAILABLE) return Result.UNAVAILABLE;
        // The return value is ignored, and the call runs only so that a malformed receipt throws
        // before anything is given.
        received(player);
        if (status == Status.FULL) return Result.FULL;
        if (status == Status.HELD) {
            // A remote held only on a cursor returns EXISTING without a receipt, so later ticks
            // check again.
            if (remote(player.m_21206_()) || player.m_150109_().f_35974_.stream().anyMatch(PalRemoteDelivery::remote)) {
                recordDelivery(player);
            }
            return Result.EXISTING;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(REMOTE);
        // An unregistered id makes the lookup return the fallback item tested here, and delivery
        // fails instead of giving it.
        if (item == Items.f_41852_) throw new IllegalStateException("evbeza.remote.unavailable");
        for (var index = 0; index < player.m_150109_().f_35974_.size(); index++) {
            if (player.m_150109_().f_35974_.get(index).m_41619_()) {
                player.m_150109_().f_35974_.set(index, new ItemStack(item));
                // The inventory is marked changed and container changes are broadcast before
                // recordDelivery saves and compares.
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
                recordDelivery(player);
                return Result.DELIVERED;
            }
        }
        // Reached only when the loop finds no empty main slot.
        return Result.FULL;
    }

    private static void recordDelivery(ServerPlayer player) {
        player.m_150109_().m_6596_();
        // All players are saved first so the file read below reflects the current inventory.
        player.f_8924_.m_6846_().m_11302_();
        // The receipt is only written once the saved player file is confirmed to hold the current inventory.
        Path file = player.f_8924_.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
        try {
            CompoundTag saved = NbtIo.m_128937_(file.toFile());
            // The saved Inventory list must equal the live inventory, compared as NBT. Otherwise
            // the receipt is not written and the error comes out as evbeza.remote.save_failed.
            if (!saved.m_128437_("Inventory", 10)
                    .equals(player.m_150109_().m_36026_(new ListTag()))) {
                throw new IOException("Remote inventory witness differs from saved player data");
            }
        } catch (IOException failure) {
            // A missing or unreadable file and a mismatch both surface as
            // evbeza.remote.save_failed, and no receipt is written.
            throw new IllegalStateException("evbeza.remote.save_failed", failure);
        }
        TrainerData.get(player.f_8924_).update(player.m_20148_(), trainer -> {
            // The receipt is checked again inside update, so a malformed value is never
            // overwritten. The update returns null after storing the player's UUID.
            if (trainer.features.m_128441_(RECEIVED)
                    && (!trainer.features.m_128403_(RECEIVED)
                    || !trainer.features.m_128342_(RECEIVED).equals(player.m_20148_()))) {
                throw new IllegalStateException("evbeza.remote.invalid_receipt");
            }
            trainer.features.m_128362_(RECEIVED, player.m_20148_());
            return null;
        });
    }

    public static Component hint(Status status) {
        // Keys come from the lowercased enum name; for example, MISSING gives
        // evbeza.remote.status.missing.
        return Component.m_237115_("evbeza.remote.status." + status.name().toLowerCase(Locale.ROOT));
    }

    public static Component message(Result result) {
        // For example, NO_CAPTURE gives evbeza.remote.result.no_capture.
        return Component.m_237115_("evbeza.remote.result." + result.name().toLowerCase(Locale.ROOT));
    }

    public static void tick(MinecraftServer server) {
        // The method runs only when the server tick count is a multiple of 40.
        if (server.m_129921_() % 40 != 0) return;
        Set<UUID> full = FULL.computeIfAbsent(server, ignored -> new HashSet<>());
        var online = new HashSet<UUID>();
        for (var player : server.m_6846_().m_11314_()) {
            online.add(player.m_20148_());
            try {
                var result = deliver(player);
                if (result == Result.DELIVERED) player.m_213846_(message(result));
                // FULL is announced only when the player enters the set, and any other result
                // removes them, so they are told again after the next non-FULL result.
                if (result == Result.FULL) {
                    if (full.add(player.m_20148_())) player.m_213846_(message(result));
                } else full.remove(player.m_20148_());
            } catch (RuntimeException failure) {
                // A failure is reported per player, and the loop continues with the rest.
                PalRecoveryErrors.report(server, player.m_20148_(), "remote delivery", failure);
            }
        }
        // Offline players are dropped, so a player who rejoins with a full inventory is told
        // again.
        full.retainAll(online);
    }

    public static void stop(MinecraftServer server) {
        FULL.remove(server);
    }
}
