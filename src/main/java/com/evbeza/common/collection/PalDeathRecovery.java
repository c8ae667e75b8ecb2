/*
 * Turns a player's party pals into recoverable items when the player dies. onDeath reserves every
 * party pal in TrainerData through PalRecoveryJournal, removes the pals' live actors, then drops a
 * tagged pal_sphere item for each reservation at the death point. tick runs reconcile every 20
 * server ticks. Each pass redeems sphere items in the owner's inventory back into the party and
 * drops spheres again for reservations whose item is neither held nor found nearby. A sphere
 * carries owner, pal and ticket UUIDs, and only a ticket equal to the pal's current reservation
 * restores it.
 */
package com.evbeza.common.collection;

import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.merchant.MerchantData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;

public final class PalDeathRecovery {
  /**
   * Key of the compound in a sphere's tag that holds the version, owner, pal and ticket fields.
   */
  public static final String ITEM_KEY = "EvbezaRecovery";
  private record Token(UUID owner, UUID pal, UUID ticket) {}
  private PalDeathRecovery() {}

  /** True when the pal is server-held in a death-recovery reservation. */
  public static boolean reserved(TrainerData.PalRecord pal) {
    return PalRecoveryJournal.reserved(pal);
  }
  public static boolean isRecoveryItem(ItemStack stack) {
    return stack.m_41782_() && stack.m_41783_().m_128441_(ITEM_KEY);
  }

  /**
   * Returns null for a stack without the key or of another item type, so callers ignore it. A
   * pal_sphere whose key is not a version-1 compound with all three UUIDs throws instead, which
   * callers report or treat as no match.
   */
  private static Token token(ItemStack stack) {
    if (!isRecoveryItem(stack) || !stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge","pal_sphere"))))
      return null;
    if (!stack.m_41783_().m_128425_(ITEM_KEY, 10)) throw new IllegalStateException("Invalid recovery item");
    CompoundTag tag = stack.m_41783_().m_128469_(ITEM_KEY);
    if (tag.m_128451_("version") != 1 || !tag.m_128403_("owner") || !tag.m_128403_("pal") || !tag.m_128403_("ticket"))
      throw new IllegalStateException("Invalid recovery item");
    return new Token(tag.m_128342_("owner"), tag.m_128342_("pal"), tag.m_128342_("ticket"));
  }

  public static void onDeath(ServerPlayer player) {
    if (player.m_7500_() || player.m_5833_()) return;
    try {
      // A pending merchant transaction blocks reserving party pals until it is resolved.
      if (MerchantData.get(player.f_8924_).journal(player.m_20148_()) != null) {
        player.m_213846_(Component.m_237115_("evbeza.commerce.pending"));
        return;
      }
      ServerLevel level = player.m_284548_();
      BlockPos pos = player.m_20183_();
      // A death outside the world's build height has no chunk to project into;
      // use the respawn point, else the overworld spawn.
      if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
        ServerLevel home = player.f_8924_.m_129880_(player.m_8963_());
        if (home != null && player.m_8961_() != null) { level = home; pos = player.m_8961_(); }
        else { level = player.f_8924_.m_129783_(); pos = level.m_220360_(); }
      }
      String dim = level.m_46472_().m_135782_().toString();
      BlockPos origin = pos.m_7949_();
      TrainerData data = TrainerData.get(player.f_8924_);
      // The reservation is centred on the block: a death at block (10, 64, -3) is stored as x
      // 10.5, y 64, z -2.5. Health comes from a live actor matching owner, pal id and generation,
      // as current over maximum health clamped to 0..1 (15 of 20 gives 0.75); otherwise the saved
      // healthRatio is kept.
      List<PalRecoveryJournal.Retired> reserved = data.update(player.m_20148_(), trainer -> PalRecoveryJournal.reserve(trainer, dim,
              origin.m_123341_()+0.5, origin.m_123342_(), origin.m_123343_()+0.5,
              record -> {
                Entity entity = find(player.f_8924_, record.entityId);
                return entity instanceof PalEntity actor
                        && matches(actor, player.m_20148_(), record.id, record.generation)
                        ? Math.max(0.0F, Math.min(1.0F, actor.m_21223_() / actor.m_21233_())) : record.healthRatio;
              }));
      // Retired entries carry the generation from before reserve bumped it, so this still matches
      // the actors of that generation and removes them after the reservations are committed.
      for (PalRecoveryJournal.Retired retired : reserved) {
        Entity entity = find(player.f_8924_, retired.actorId());
        if (entity instanceof PalEntity actor && matches(actor, player.m_20148_(), retired.palId(), retired.generation())) {
          PalCombatController.clear(actor);
          actor.m_146870_();
        }
      }
      // A fresh snapshot limits drops to pals still reserved; a failed drop here is retried by
      // reconcile, because the reservation persists.
      TrainerData.Trainer trainer = data.snapshot(player.m_20148_());
      for (PalRecoveryJournal.Retired retired : reserved) {
        TrainerData.PalRecord record = trainer.pals.get(retired.palId()); if (record != null && reserved(record)) safeSpawn(player, record);
      }
    } catch (RuntimeException e) {
      PalRecoveryErrors.report(player.f_8924_, player.m_20148_(), "party death", e);
    }
  }

  public static void tick(MinecraftServer server) {
    if (server.m_129921_() % 20 != 0) return;
    for (ServerPlayer player : server.m_6846_().m_11314_())
      if (player.m_6084_()) reconcile(player);
  }

  /**
   * Collects held recovery items and re-projects a bounded, tick-rotated set of
   * reservations; failures are reported and retried on a later pass.
   */
  public static void reconcile(ServerPlayer player) {
    try { reconcileOwner(player); }
    catch (RuntimeException e) { PalRecoveryErrors.report(player.f_8924_, player.m_20148_(), "party recovery", e); }
  }

  private static void reconcileOwner(ServerPlayer player) {
      // Tickets of spheres the player holds, from every inventory slot plus one stack from the
      // player's menu. A held sphere, even one refused for a full party, is therefore not dropped
      // again.
      Set<UUID> live = new HashSet<>();
      for (int i = 0; i < player.m_150109_().m_6643_(); i++)
        safeCollect(player, player.m_150109_().m_8020_(i), live);
      safeCollect(player, player.f_36096_.m_142621_(), live);

      TrainerData.Trainer trainer = TrainerData.get(player.f_8924_).snapshot(player.m_20148_());
      var active = trainer.pals.values().stream().filter(PalDeathRecovery::reserved).toList();
      // Up to five reservations are handled per pass, from an offset that advances by five each
      // pass. With 12 reserved pals at tick 400 the start is 100 mod 12 = 4, covering indexes 4 to
      // 8; at tick 420 it is 105 mod 12 = 9, covering 9, 10, 11, 0 and 1.
      int start = active.isEmpty() ? 0 : Math.floorMod((player.f_8924_.m_129921_() / 20) * 5, active.size());
      for (int i = 0; i < Math.min(5, active.size()); i++) {
        TrainerData.PalRecord record = active.get((start + i) % active.size());
        if (!live.contains(record.features.m_128469_(PalRecoveryJournal.KEY).m_128342_("ticket"))) safeSpawn(player, record);
      }
  }

  private static void safeCollect(ServerPlayer player, ItemStack stack, Set<UUID> live) {
    try { collect(player, stack, live); }
    catch (RuntimeException e) { PalRecoveryErrors.report(player.f_8924_, player.m_20148_(), "recovery item", e); }
  }

  private static void safeSpawn(ServerPlayer player, TrainerData.PalRecord record) {
    try { spawn(player, record); }
    catch (RuntimeException e) { PalRecoveryErrors.report(player.f_8924_, player.m_20148_(), "recovery sphere projection", e); }
  }

  private static void collect(ServerPlayer player, ItemStack stack, Set<UUID> live) {
    if (!isRecoveryItem(stack)) return;
    Token token = token(stack); if (token == null) return;
    // A sphere owned by another player is emptied rather than redeemed.
    if (!player.m_20148_().equals(token.owner())) { stack.m_41764_(0); return; }
    // The ticket is marked live before redeeming, so a FULL result keeps the item from being
    // dropped again in the same pass.
    live.add(token.ticket());
    PalRecoveryJournal.Recovery result = TrainerData.get(player.f_8924_)
            .update(token.owner(), t -> PalRecoveryJournal.recover(t, token.pal(), token.ticket()));
    if (result == PalRecoveryJournal.Recovery.FULL) {
      // Reconcile runs on multiples of 20 ticks, so this notice shows on every fifth pass while
      // the item is kept.
      if (player.f_8924_.m_129921_() % 100 == 0)
        player.m_213846_(Component.m_237115_("evbeza.recovery.full"));
      return;
    }
    // The party commit (or release) happens before the item copy is destroyed.
    stack.m_41764_(0);
    player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
    // RECOVERED and RETIRED both consume the stack; a RETIRED sphere, whose ticket matches no
    // reservation, vanishes without a message.
    if (result == PalRecoveryJournal.Recovery.RECOVERED)
      player.m_213846_(Component.m_237115_("evbeza.recovery.recovered"));
  }

  private static void spawn(ServerPlayer owner, TrainerData.PalRecord record) {
    CompoundTag recovery = record.features.m_128469_(PalRecoveryJournal.KEY);
    // An unparsable dimension id, an unknown level or an unready area ends the attempt quietly and
    // leaves the reservation for a later pass.
    ResourceLocation dimId = ResourceLocation.m_135820_(recovery.m_128461_("dimension"));
    if (dimId == null) return;
    ServerLevel level = owner.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
    double x = recovery.m_128459_("x"), y = recovery.m_128459_("y"), z = recovery.m_128459_("z");
    if (level == null || !projectionAreaReady(level, x, y, z)) return;
    // The item id saved by an earlier drop is checked first, then any matching item within 8
    // blocks on each axis. A new sphere is dropped only when neither is found.
    if (recovery.m_128403_("item")) {
      Entity exact = level.m_8791_(recovery.m_128342_("item"));
      if (exact instanceof ItemEntity item && same(item.m_32055_(), owner.m_20148_(), record.id, recovery.m_128342_("ticket")))
        return;
    }
    List<ItemEntity> matches = level.m_6443_(ItemEntity.class,
            new AABB(x-8, y-8, z-8, x+8, y+8, z+8),
            item -> same(item.m_32055_(), owner.m_20148_(), record.id, recovery.m_128342_("ticket")));
    ItemEntity item = matches.stream().findFirst().orElse(null);
    if (item == null) {
      ItemStack stack = new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("palforge","pal_sphere")));
      CompoundTag tag = stack.m_41698_(ITEM_KEY);
      tag.m_128405_("version", 1); tag.m_128362_("owner", owner.m_20148_());
      tag.m_128362_("pal", record.id); tag.m_128362_("ticket", recovery.m_128342_("ticket"));
      stack.m_41714_(PalDisplayNames.of(record));
      // The new sphere carries the same version-1 token that token parses, is named after the pal
      // and sits 0.35 above the stored point.
      item = new ItemEntity(level, x, y+0.35, z, stack); item.m_20331_(true);
      if (!level.m_7967_(item)) return;
    }
    UUID itemId = item.m_20148_(), ticket = recovery.m_128342_("ticket");
    // The item id is recorded only if the pal is still reserved under the same ticket, since it
    // may have been recovered or reserved again since the snapshot.
    TrainerData.get(owner.f_8924_).update(owner.m_20148_(), trainer -> {
      TrainerData.PalRecord current = trainer.pals.get(record.id);
      if (current != null && reserved(current) && current.features.m_128469_(PalRecoveryJournal.KEY)
              .m_128342_("ticket").equals(ticket))
        current.features.m_128469_(PalRecoveryJournal.KEY).m_128362_("item", itemId);
      return null;
    });
  }

  private static boolean projectionAreaReady(ServerLevel level, double x, double y, double z) {
    // Covers every chunk touched by the 16-block square around the point, where shifting right by
    // 4 gives the chunk index: x 100.5 spans blocks 92 to 108, which are chunks 5 and 6. Each
    // chunk must pass all three level checks at its corner.
    int minX = Mth.m_14107_(x - 8) >> 4, maxX = Mth.m_14107_(x + 8) >> 4;
    int minZ = Mth.m_14107_(z - 8) >> 4, maxZ = Mth.m_14107_(z + 8) >> 4;
    for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) {
      BlockPos at = new BlockPos(cx << 4, Mth.m_14107_(y), cz << 4);
      if (!level.m_46805_(at) || !level.m_143319_(ChunkPos.m_45589_(cx, cz))
              || !level.m_143340_(at)) return false;
    }
    return true;
  }

  private static boolean same(ItemStack stack, UUID owner, UUID pal, UUID ticket) {
    // A malformed token counts as no match instead of aborting the search.
    try { Token token = token(stack); return token != null && token.owner().equals(owner) && token.pal().equals(pal) && token.ticket().equals(ticket); }
    catch (RuntimeException e) { return false; }
  }
  private static boolean matches(PalEntity actor, UUID owner, UUID pal, int generation) {
    return owner.equals(actor.getOwnerUUID()) && pal.equals(actor.getPalId()) && generation == actor.getPalGeneration();
  }
  private static Entity find(MinecraftServer server, UUID id) {
    // Searches every level and returns the first entity with that UUID; a null id finds nothing.
    if (id != null) for (ServerLevel level : server.m_129785_()) { Entity e = level.m_8791_(id); if (e != null) return e; }
    return null;
  }
}
