package com.evbeza.common.content.client;

/**
 * Pointer gesture state for the detailed Pal map.
 *
 * <p>A press becomes a drag once the cursor moves 3px from the press point or travels 5px in
 * total; a release after a drag is not reported as a click. Two clicks within 300ms and 5px of
 * each other form a double click.</p>
 */
final class PalMapGesture {
    enum Click { NONE, SINGLE, DOUBLE }

    private static final double DRAG_SLOP = 3.0D;
    private static final long DOUBLE_MILLIS = 300L;

    private boolean pressed;
    private boolean dragged;
    private double startX, startY, previousX, previousY, travel;
    /**
     * MIN_VALUE means there is no pending first click, so no double click is possible.
     */
    private long lastClickMillis = Long.MIN_VALUE;
    private double lastClickX, lastClickY;

    void press(double x, double y) {
        pressed = true;
        dragged = false;
        previousX = startX = x;
        previousY = startY = y;
        travel = 0.0D;
    }

    /** Returns true once the current press has become a drag. */
    boolean move(double x, double y) {
        if (!pressed) return false;
        travel += Math.hypot(x - previousX, y - previousY);
        previousX = x;
        previousY = y;
        // The drag starts on either straight-line distance (3px) or the accumulated path (5px), so
        // a small jitter back and forth also counts.
        if (Math.hypot(x - startX, y - startY) >= DRAG_SLOP || travel >= 5.0D) {
            dragged = true;
            // Dragging clears the pending click so that a click before the drag cannot pair with a
            // later one.
            lastClickMillis = Long.MIN_VALUE;
        }
        return dragged;
    }

    Click release(double x, double y, long nowMillis) {
        if (!pressed) return Click.NONE;
        // Release runs one last move so that motion between the final move event and the release
        // is still counted.
        boolean wasDragging = move(x, y);
        pressed = false;
        if (wasDragging) return Click.NONE;
        // Requiring nowMillis to be at least the last click rejects a clock that runs backwards.
        boolean isDouble = lastClickMillis != Long.MIN_VALUE
                && nowMillis >= lastClickMillis && nowMillis - lastClickMillis <= DOUBLE_MILLIS
                && Math.hypot(x - lastClickX, y - lastClickY) < 5.0D;
        // After a double, the pending click is cleared, so a third quick click counts as a new
        // single click rather than another double.
        lastClickMillis = isDouble ? Long.MIN_VALUE : nowMillis;
        lastClickX = x;
        lastClickY = y;
        return isDouble ? Click.DOUBLE : Click.SINGLE;
    }

    boolean pressed() { return pressed; }
    double displacementX(double x) { return x - startX; }
    double displacementY(double y) { return y - startY; }

    /**
     * Cancel also drops the pending click, so the next click cannot complete a double click.
     */
    void cancel() {
        pressed = false;
        lastClickMillis = Long.MIN_VALUE;
    }
}
