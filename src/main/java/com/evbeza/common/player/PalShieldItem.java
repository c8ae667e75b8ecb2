/*
 * Declares an item type whose constructor only forwards properties to Item.
 */
package com.evbeza.common.player;

import net.minecraft.world.item.Item;

public final class PalShieldItem extends Item {
   public PalShieldItem(Item.Properties properties) {
      super(properties);
   }
}
