package com.evbeza.common.content;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class PalMenuTitles {
	private static final String PREFIX = "evbeza.menu.type.";

	private PalMenuTitles() {}

	/**
	 * Builds a translatable title whose key is the prefix followed by kind, and kind reverses it,
	 * returning an empty string for any title that is not built this way.
	 */
	public static Component title(String kind, Component display) {
		return Component.m_237110_(PREFIX + kind, new Object[] {display});
	}

	public static String kind(Component title) {
		return title.m_214077_() instanceof TranslatableContents contents
				&& contents.m_237508_().startsWith(PREFIX) ? contents.m_237508_().substring(PREFIX.length()) : "";
	}
}
