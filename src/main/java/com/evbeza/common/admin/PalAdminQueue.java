/*
 * Runs operator jobs one at a time from a single static FIFO capped at 64 entries, tied to the
 * MinecraftServer of whichever source last enqueued. Each tick for that server checks the head
 * job's source and recorded dimension again, then calls step once, and removes the job when it
 * reports completion or throws. A failure cancels the job and reports the reason back to its
 * source. Enqueueing from a different server, or calling stop, cancels every queued job first.
 */
package com.evbeza.common.admin;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** One server-wide queue; the head job advances one step per tick. */
public final class PalAdminQueue {
    /**
     * step returns true once the job is finished; cancel runs only when the job is dropped early,
     * through a failure in tick or through stop.
     */
    public interface Job { boolean step(); default void cancel(){} }
    /**
     * The dimension string is captured at enqueue time so that tick can abort a player's job after
     * the player's current one no longer matches it.
     */
    private record Entry(CommandSourceStack source, Job job, String dimension) {}
    private static final ArrayDeque<Entry> QUEUE = new ArrayDeque<>();
    private static MinecraftServer activeServer;
    private PalAdminQueue(){}

    public static void enqueue(CommandSourceStack source, Job job) {
        if (!source.m_81377_().m_18695_() || !permitted(source))
            throw new IllegalStateException("evbeza.admin.permission");
        // Jobs left over from a previous server are cancelled before this one is added, so they
        // never run against the new server.
        if (activeServer != source.m_81377_()) {
            if (activeServer != null) stop(activeServer);
            activeServer = source.m_81377_();
        }
        // The 65th entry is refused, and the queue is left unchanged.
        if (QUEUE.size() >= 64) throw new IllegalStateException("evbeza.admin.queue_full");
        QUEUE.addLast(new Entry(source, job,
                source.m_81372_().m_46472_().m_135782_().toString()));
    }

    /**
     * Player sources must still be the instance returned by the lookup with their own id, must
     * fail the m_213877_ check and must pass m_6761_(2); any other source only needs to pass
     * m_6761_(2).
     */
    public static boolean permitted(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player)
            return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                    && !player.m_213877_() && player.m_20203_().m_6761_(2);
        return source.m_6761_(2);
    }

    public static boolean idle() { return QUEUE.isEmpty(); }

    public static void tick(MinecraftServer server) {
        if (server != activeServer || QUEUE.isEmpty()) return;
        // Peeked rather than polled, so an unfinished job stays at the head for the next tick.
        Entry entry = QUEUE.peekFirst();
        try {
            if (!permitted(entry.source()) || entry.source().m_81373_() instanceof ServerPlayer player
                    && !player.m_9236_().m_46472_().m_135782_().toString().equals(entry.dimension()))
                throw new IllegalStateException("evbeza.admin.session_changed");
            if (entry.job().step()) QUEUE.removeFirst();
        } catch (RuntimeException failure) {
            // Removed before cancel runs, so a throwing job is never retried, and a second failure
            // from cancel is attached as suppressed.
            QUEUE.removeFirst();
            try { entry.job().cancel(); } catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
            // A message-less exception falls back to its simple class name, for example
            // "NullPointerException".
            String reason = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            // Messages starting with "evbeza." are treated as translation keys; all others are
            // shown literally.
            Component detail = reason.startsWith("evbeza.")
                    ? Component.m_237115_(reason) : Component.m_237113_(reason);
            entry.source().m_81352_(Component.m_237110_("evbeza.admin.interrupted", detail));
        }
    }

    /**
     * Drains the whole queue even when cancel throws, keeping the first failure and suppressing
     * later ones, then clears activeServer so the next enqueue can claim any server.
     */
    public static void stop(MinecraftServer server) {
        if (server != activeServer) return;
        RuntimeException failed = null;
        while (!QUEUE.isEmpty()) {
            try {
                QUEUE.removeFirst().job().cancel();
            } catch (RuntimeException failure) {
                if (failed == null) failed = failure;
                else failed.addSuppressed(failure);
            }
        }
        activeServer = null;
        // Cleanup failures are logged rather than rethrown.
        if (failed != null) LogUtils.getLogger().warn(
                "Operator queue cleanup failed; durable journals retained", failed);
    }
}
