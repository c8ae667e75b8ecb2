/*
 * Fixes the 480x304 design size and the storage grid constants, and computes the scale and offset
 * that fit and centre that design on a screen of a given size.
 */
package com.evbeza.common.content.client;

/** Single source of truth for the authored 480x304 Evbeza UI contract. */
final class PalMenuLayout {
    static final int WIDTH = 480;
    static final int HEIGHT = 304;
    static final int STORAGE_PAGE_SIZE = 40;
    static final int STORAGE_COLUMNS = 10;
    static final int STORAGE_X = 127;
    static final int STORAGE_Y = 69;
    static final int STORAGE_STEP = 33;
    static final int STORAGE_CELL = 31;

    /** UI-to-GUI transform for the centered, scaled menu. */
    record Viewport(float scale, int left, int top) {
        /**
         * Reverses the fit: subtracts the offset, then divides by scale; the int cast truncates
         * toward zero.
         */
        int localX(double mouseX) { return (int) ((mouseX - left) / scale); }

        int localY(double mouseY) { return (int) ((mouseY - top) / scale); }
    }

    private PalMenuLayout() {
    }

    static Viewport fit(int width, int height) {
        float margin = 12.0f;
        // Capped at 1, so the menu never grows past its design size, and floored at 0.01. Example
        // 300x200: min(288/480, 188/304) = 0.6, left = round((300-288)/2) = 6, top =
        // round((200-182.4)/2) = 9.
        float scale = Math.max(0.01f, Math.min(1.0f,
                Math.min((width - margin) / WIDTH, (height - margin) / HEIGHT)));
        return new Viewport(scale, Math.round((width - WIDTH * scale) / 2.0f),
                Math.round((height - HEIGHT * scale) / 2.0f));
    }
}
