// Stand-in launcher part: the link to a client in the same process (none unless started with --client).
package net.minecraft.server.launch;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerPlayer;

public final class ClientLink {
    private static volatile Executor clientExecutor;
    private static volatile ServerPlayer localPlayer;
    /** Client-bound packets encoded and decoded while no client was attached, by channel (not handled). */
    private static final Map<String, Integer> undelivered = new TreeMap<>();

    private ClientLink() {
    }

    /** Attaches the client: its work runs on the given executor and it plays as the given player. */
    public static void attach(Executor executor, ServerPlayer player) {
        clientExecutor = executor;
        localPlayer = player;
    }

    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    public static boolean attached() {
        return clientExecutor != null;
    }

    /** The server player the local client plays as (the launcher's player). */
    public static ServerPlayer localPlayer() {
        return localPlayer;
    }

    public static void runOnClient(Runnable work) {
        Executor executor = clientExecutor;
        if (executor == null) throw new IllegalStateException("No client attached");
        executor.execute(work);
    }

    public static synchronized void countUndelivered(String channel) {
        undelivered.merge(channel, 1, Integer::sum);
    }

    public static synchronized Map<String, Integer> undelivered() {
        return new TreeMap<>(undelivered);
    }
}
