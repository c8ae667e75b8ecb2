/*
 * Builds a pal's shown name: a non-blank custom name as literal text, else a translation key from
 * the species, with palforge assumed when no namespace is given ("wolf" gives
 * entity.palforge.wolf), else a generic pal key.
 */
package com.evbeza.common.collection;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** User-visible pal identity. */
public final class PalDisplayNames {
  private PalDisplayNames() {}

  public static Component of(TrainerData.PalRecord pal) { return of(pal.species, pal.name); }

  public static Component of(String species, String name) {
    if (name != null && !name.isBlank()) return Component.m_237113_(name);
    ResourceLocation id = species == null || species.isBlank() ? null
            : ResourceLocation.m_135820_(species.contains(":") ? species : "palforge:" + species);
    return id == null ? Component.m_237115_("evbeza.collection.ui.pal")
            : Component.m_237115_("entity." + id.m_135827_() + "." + id.m_135815_());
  }
}
