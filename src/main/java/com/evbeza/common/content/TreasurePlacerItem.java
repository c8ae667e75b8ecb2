/*
 * Places a treasure chest entity on top of a clicked block, using a placement table loaded once
 * from a bundled JSON resource. load validates that resource strictly and throws
 * IllegalStateException on any mismatch, so every placer instance shares one immutable map keyed
 * by item id. On use, the item checks the player, the stack, the clicked face and whether the
 * clicked block is a listed support. On a ServerLevel it then creates the chest, positions it,
 * checks its box against the level bounds and chunk availability, and adds it to the level.
 */
package com.evbeza.common.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

public final class TreasurePlacerItem extends Item {
   /**
    * Filled during class initialisation, so an exception from load stops this class from
    * initialising at all.
    */
   private static final Map<String, TreasurePlacerItem.Placement> PLACEMENTS = load();
   /**
    * Key into PLACEMENTS. It matches JSON keys of the form entity path plus "_placer".
    */
   private final String id;

   public TreasurePlacerItem(String id, Properties properties) {
      super(properties);
      this.id = id;
   }

   /**
    * Reads treasure_placers.json from the classpath and enforces these rules: schema 1; each
    * entity is one of the two listed chest ids; each key equals the entity path plus "_placer"
    * (for example palforge:treasure_chest_large must sit under treasure_chest_large_placer); useOn
    * is non-empty; and there are exactly two rows. Any parse or rule failure, including a missing
    * field, is wrapped into one IllegalStateException.
    */
   private static Map<String, TreasurePlacerItem.Placement> load() {
      try {
         Map<String, TreasurePlacerItem.Placement> result;
         // The labelled block lets a successful parse break out with result set. The code falls
         // out of the try only when the stream is null, which reaches the missing-resource throw.
         parsed: {
            try (InputStream stream = TreasurePlacerItem.class.getResourceAsStream("/assets/palforge/metadata/treasure_placers.json")) {
               if (stream != null) {
                  JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                  if (root.get("schema").getAsInt() != 1) {
                     throw new IllegalStateException("Treasure placer schema");
                  }

                  Map<String, TreasurePlacerItem.Placement> rows = new HashMap<>();

                  for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("items").entrySet()) {
                     JsonObject row = entry.getValue().getAsJsonObject();
                     ResourceLocation entity = new ResourceLocation(row.get("entity").getAsString());
                     // Keys are unique and each is derived from its entity path, so together with
                     // the size check below the table holds exactly those two chests, one row
                     // each.
                     if (!Set.of("palforge:treasure_chest_medium", "palforge:treasure_chest_large").contains(entity.toString())
                        || !entry.getKey().equals(entity.m_135815_() + "_placer")) {
                        throw new IllegalStateException("Treasure placer actor");
                     }

                     Set<ResourceLocation> supports = new HashSet<>();

                     for (JsonElement value : row.getAsJsonArray("useOn")) {
                        supports.add(new ResourceLocation(value.getAsString()));
                     }

                     if (supports.isEmpty()) {
                        throw new IllegalStateException("Treasure placer supports");
                     }

                     // Set.copyOf and the Map.copyOf below make the stored rows immutable.
                     rows.put(entry.getKey(), new TreasurePlacerItem.Placement(entity, Set.copyOf(supports), row.get("glint").getAsBoolean()));
                  }

                  if (rows.size() != 2) {
                     throw new IllegalStateException("Treasure placer roster");
                  }

                  result = Map.copyOf(rows);
                  break parsed;
               }
            }

            throw new IllegalStateException("Missing published treasure placers");
         }

         return result;
      } catch (Exception failure) {
         throw new IllegalStateException("Invalid treasure placer source", failure);
      }
   }

   public boolean m_5812_(ItemStack stack) {
      // The glint flag is taken directly from this item's JSON row.
      return PLACEMENTS.get(this.id).glint();
   }

   public InteractionResult m_6225_(UseOnContext context) {
      TreasurePlacerItem.Placement rule = PLACEMENTS.get(this.id);
      Player player = context.m_43723_();
      ItemStack stack = context.m_43722_();
      BlockPos support = context.m_8083_();
      // The chest goes in the block above, from support.m_7494_(). The permission and
      // support-block checks below use the clicked block itself.
      BlockPos at = support.m_7494_();
      // Every condition must hold, or FAIL is returned. The clicked face must be Direction.UP, and
      // the clicked block's registry key must be in the row's useOn set.
      if (rule != null
         && player != null
         && player.m_6084_()
         && !player.m_5833_()
         && !stack.m_41619_()
         && stack.m_41720_() == this
         && context.m_43719_() == Direction.UP
         && context.m_43725_().m_46805_(at)
         && player.m_36204_(at, Direction.UP, stack)
         && context.m_43725_().m_7966_(player, support)
         && rule.supports().contains(BuiltInRegistries.f_256975_.m_7981_(context.m_43725_().m_8055_(support).m_60734_()))) {
         // On a level that is not a ServerLevel, passing all checks returns SUCCESS without
         // creating any entity.
         if (context.m_43725_() instanceof ServerLevel level) {
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(rule.entity());
            // The chest is centred at x + 0.5 and z + 0.5. For yaw, with player.m_146908_() at
            // 100, (100 + 180) / 90 + 0.5 ≈ 3.61; m_14107_ of that times 90 gives the snapped
            // angle, which is 270 if m_14107_ floors the value to 3. FAIL is returned if the
            // created entity is not a PalTreasureEntity.
            if (type.m_20615_(level) instanceof PalTreasureEntity chest) {
               // Face the chest toward the player, snapped to a quarter turn.
               chest.m_7678_(
                  (double)at.m_123341_() + 0.5,
                  (double)at.m_123342_(),
                  (double)at.m_123343_() + 0.5,
                  (float)Mth.m_14107_((player.m_146908_() + 180.0) / 90.0 + 0.5) * 90.0F,
                  0.0F
               );
               AABB box = chest.m_20191_();
               // The box must lie between level.m_141937_() and level.m_151558_() vertically and
               // pass the m_6857_() check before the chunk loop runs.
               if (!(box.f_82289_ < (double)level.m_141937_()) && !(box.f_82292_ > (double)level.m_151558_()) && level.m_6857_().m_61935_(box)) {
                  // Chunk columns come from floor(coordinate) >> 4. The maximum edges subtract
                  // 0.001 so that a box ending exactly on a chunk boundary does not pull in the
                  // next chunk. For example, maxX 32.0 gives floor(31.999) >> 4 = 1, not 2.
                  int chunkX = (int)Math.floor(box.f_82288_) >> 4;

                  // Every chunk under the chest's box must be loaded before it is placed.
                  while (true) {
                     // Exit from the loop: once chunkX passes the last column, every column has
                     // passed m_46805_. After that, m_45756_ for the box and m_76178_ on
                     // level.m_6425_(at) must both hold.
                     if (chunkX > (int)Math.floor(box.f_82291_ - 0.001) >> 4) {
                        if (!level.m_45756_(chest, box) || !level.m_6425_(at).m_76178_()) {
                           return InteractionResult.FAIL;
                        }

                        // If m_7967_ returns false, the method returns FAIL before the stack is
                        // touched.
                        if (!level.m_7967_(chest)) {
                           return InteractionResult.FAIL;
                        }

                        // The stack shrinks by one unless player.m_150110_().f_35937_ is set. A
                        // game event is then emitted at the placement position and CONSUME is
                        // returned.
                        if (!player.m_150110_().f_35937_) {
                           stack.m_41774_(1);
                        }

                        level.m_142346_(player, GameEvent.f_157810_, at);
                        return InteractionResult.CONSUME;
                     }

                     // Each chunk in this column's Z range is probed at its corner block, at the
                     // chest's Y. A single failing probe returns FAIL without spawning anything.
                     for (int chunkZ = (int)Math.floor(box.f_82290_) >> 4; chunkZ <= (int)Math.floor(box.f_82293_ - 0.001) >> 4; chunkZ++) {
                        if (!level.m_46805_(new BlockPos(chunkX << 4, at.m_123342_(), chunkZ << 4))) {
                           return InteractionResult.FAIL;
                        }
                     }

                     chunkX++;
                  }
               }

               return InteractionResult.FAIL;
            }

            return InteractionResult.FAIL;
         }

         return InteractionResult.SUCCESS;
      }

      return InteractionResult.FAIL;
   }

   /**
    * One parsed JSON row: the chest entity id, the accepted support block ids and the glint flag.
    */
   private static record Placement(ResourceLocation entity, Set<ResourceLocation> supports, boolean glint) {
   }
}
