/*
 * Tracks the clickable regions of the menu, which are registered again on every frame, finds the
 * one under the pointer, and moves a keyboard focus between them. Callers clear the list with
 * beginFrame, register targets in draw order, then call at, cycle or move. Focus is stored as a
 * kind and id rather than as an object, so it survives each rebuild. The highlight appears only
 * after a keyboard step and disappears when pointerUsed is called.
 */
package com.evbeza.common.content.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Client-local focus model for the GUI controller. */
final class PalMenuInteraction {
    enum Kind { SLOT, RADIAL_SLOT, BUTTON, PREVIOUS, NEXT, CLOSE }

    /**
     * One hit region; id holds the slot index or button id, and 0 for page and close targets.
     */
    record Target(Kind kind, int id, int x, int y, int width, int height, boolean enabled) {
        boolean contains(int px, int py) {
            if (px < x || py < y || px >= x + width || py >= y + height) return false;
            // A radial slot is an 80x80 box holding a quarter ring: the ring's centre sits on a
            // corner picked by id (20 bottom-right, 22 bottom-left, 24 top-right, anything else
            // top-left), and the point must lie 42 to 80 pixels from it, both ends inclusive.
            if (kind != Kind.RADIAL_SLOT) return true;
            int cx = id == 20 || id == 24 ? x + width : x;
            int cy = id == 20 || id == 22 ? y + height : y;
            // Squared distance is compared with squared radii, so no square root is needed.
            int distance = (px - cx) * (px - cx) + (py - cy) * (py - cy);
            return distance >= 42 * 42 && distance <= 80 * 80;
        }

        int centerX() { return x + width / 2; }

        int centerY() { return y + height / 2; }
    }

    private final List<Target> targets = new ArrayList<>();
    /**
     * Only kind and id are read from this; focused() looks up the live target of the current
     * frame.
     */
    private Target focused;
    /**
     * Set by keyboard steps and cleared by pointer use; drawFocus draws nothing while it is false.
     */
    private boolean keyboard;

    void beginFrame() { targets.clear(); }

    void slot(int index, int x, int y, int width, int height, boolean enabled) {
        targets.add(new Target(Kind.SLOT, index, x, y, width, height, enabled));
    }

    Target radial(int index, int x, int y, boolean enabled) {
        Target target = new Target(Kind.RADIAL_SLOT, index, x, y, 80, 80, enabled);
        targets.add(target);
        return target;
    }

    void button(int id, int x, int y, int width, int height, boolean enabled) {
        targets.add(new Target(Kind.BUTTON, id, x, y, width, height, enabled));
    }

    void page(boolean next, int x, int y, int width, int height, boolean enabled) {
        targets.add(new Target(next ? Kind.NEXT : Kind.PREVIOUS, 0, x, y, width, height, enabled));
    }

    void close(int x, int y, int width, int height) {
        targets.add(new Target(Kind.CLOSE, 0, x, y, width, height, true));
    }

    Target at(int x, int y) {
        // Scans from the end so the last registered target wins where regions overlap.
        for (int i = targets.size() - 1; i >= 0; i--) if (targets.get(i).contains(x, y)) return targets.get(i);
        return null;
    }

    Target focused() {
        // Returns null when this frame registered no enabled target with the stored kind and id.
        if (focused == null) return null;
        return targets.stream()
                .filter(target -> target.enabled() && target.kind() == focused.kind() && target.id() == focused.id())
                .findFirst().orElse(null);
    }

    void pointerUsed() { keyboard = false; }

    boolean cycle(boolean backwards) {
        // The sort is stable and false orders before true, so enabled targets keep their
        // registration order with close targets moved last.
        List<Target> order = targets.stream().filter(Target::enabled)
                .sorted(Comparator.comparing(t -> t.kind() == Kind.CLOSE)).toList();
        if (order.isEmpty()) return false;
        int current = order.indexOf(focused());
        // With no current focus, forward starts at the first target and backwards at the last;
        // otherwise the index wraps, e.g. backwards from 0 of 5 gives floorMod(-1, 5) = 4.
        int next = current < 0 ? (backwards ? order.size() - 1 : 0)
                : Math.floorMod(current + (backwards ? -1 : 1), order.size());
        focused = order.get(next);
        keyboard = true;
        return true;
    }

    boolean move(int directionX, int directionY) {
        Target current = focused();
        if (current == null) return cycle(false);
        Target best = null;
        long bestScore = Long.MAX_VALUE;
        for (Target target : targets) {
            if (!target.enabled() || target.equals(current)) continue;
            int dx = target.centerX() - current.centerX();
            int dy = target.centerY() - current.centerY();
            // Projection onto the direction; targets level with or behind the current centre are
            // skipped.
            int forward = dx * directionX + dy * directionY;
            if (forward <= 0) continue;
            int lateral = Math.abs(dx * directionY - dy * directionX);
            // Sideways offset weighs three times as much as distance ahead: moving right (1,0), a
            // target 40 right and 10 down scores 40+30 = 70 and loses to one 60 right in line,
            // which scores 60.
            long score = forward + 3L * lateral;
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        // When nothing lies that way, focus stays put, but the keyboard flag is still set and true
        // is returned.
        if (best != null) focused = best;
        keyboard = true;
        return true;
    }

    void drawFocus(GuiGraphics graphics, int color) {
        Target target = keyboard ? focused() : null;
        if (target == null) return;
        // Four strips, each one pixel thick, are drawn one pixel inside the target's edges.
        int left = target.x() + 1;
        int top = target.y() + 1;
        int right = target.x() + target.width() - 1;
        int bottom = target.y() + target.height() - 1;
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }
}
