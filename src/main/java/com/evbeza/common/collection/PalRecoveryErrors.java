/*
 * Logs recovery failures at most once per player in any 200 server ticks. The last-logged tick is
 * kept per server in a weak map, so entries for an unreachable server can be dropped.
 */
package com.evbeza.common.collection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Rate-limits logging of recovery failures per player. */
public final class PalRecoveryErrors {
  private static final int INTERVAL = 200;
  private static final int MAX_PLAYERS = 256;
  private static final Map<MinecraftServer, Map<UUID, Integer>> LAST = new WeakHashMap<>();

  private PalRecoveryErrors() {}

  public static void report(MinecraftServer server, UUID playerId, String stage, RuntimeException error) {
    Map<UUID, Integer> last = LAST.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    int tick = server.m_129921_();
    Integer previous = last.get(playerId);
    // A tick earlier than the stored one is not throttled.
    if (previous != null && tick >= previous && tick - previous < INTERVAL) return;
    // At 256 tracked players the earliest-inserted entry is evicted; updating a known player keeps
    // its position.
    if (last.size() >= MAX_PLAYERS && !last.containsKey(playerId))
      last.remove(last.keySet().iterator().next());
    last.put(playerId, tick);
    LoggerFactory.getLogger(PalRecoveryErrors.class).error(
            "EvbeZa {} failed; recovery sources retained for retry", stage, error);
  }
}
