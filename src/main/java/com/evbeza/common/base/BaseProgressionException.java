/*
 * Refusal exception that keeps a translatable component, built from a key and its arguments, for
 * display.
 */
package com.evbeza.common.base;

import net.minecraft.network.chat.Component;

/** Player-facing refusal carrying a translatable message. */
public final class BaseProgressionException extends IllegalArgumentException {
    private final Component message;

    public BaseProgressionException(String key, Object... arguments) {
        // The raw key is also the exception message, so plain IllegalArgumentException handlers
        // still see an "evbeza." key.
        super(key);
        this.message = Component.m_237110_(key, arguments);
    }

    public Component component() {
        return message;
    }
}
