/*
 * Builds item stacks for menus, each with a custom name and, when lore lines are given, a Lore
 * list of serialized text under the display tag. The button variants build the same stack and then
 * set a boolean action flag under the EvbezaUi tag; the String overloads wrap plain text into
 * Components first.
 */
package com.evbeza.common.content;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Small helpers for building named menu item stacks with lore. */
public final class PalMenuItems {
	private PalMenuItems() {}

	public static ItemStack display(Item item, String name, String... loreLines) {
		// Air or a null item is replaced by a fallback item, so the stack is never empty.
		ItemStack stack = new ItemStack(item == Items.f_41852_ || item == null ? Items.f_42516_ : item);
		stack.m_41714_(Component.m_237113_(name));
		// With no lore lines, no display tag is written.
		if (loreLines.length > 0) {
			ListTag lore = new ListTag();
			for (String line : loreLines) {
				lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line))));
			}
			stack.m_41698_("display").m_128365_("Lore", lore);
		}
		return stack;
	}

	public static ItemStack button(Item item, String name, boolean enabled, String... loreLines) {
		ItemStack stack = display(item, name, loreLines);
		// The EvbezaUi action flag marks the stack as a menu button and records whether it
		// responds.
		stack.m_41698_("EvbezaUi").m_128379_("action", enabled);
		return stack;
	}

	public static ItemStack display(Item item, Component name, Component... loreLines) {
		ItemStack stack = new ItemStack(item == Items.f_41852_ || item == null ? Items.f_42516_ : item);
		stack.m_41714_(name);
		if (loreLines.length > 0) {
			ListTag lore = new ListTag();
			for (Component line : loreLines) {
				lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
			}
			stack.m_41698_("display").m_128365_("Lore", lore);
		}
		return stack;
	}

	public static ItemStack button(Item item, Component name, boolean enabled, Component... loreLines) {
		ItemStack stack = display(item, name, loreLines);
		stack.m_41698_("EvbezaUi").m_128379_("action", enabled);
		return stack;
	}
}
