/*
 * Pure geometry for the map screen, with no rendering or state. layout splits the screen into map,
 * optional drawer and footer. The world/screen conversions map coordinates linearly around the
 * view centre at a given zoom. The zoom helpers snap to a fixed ladder, ease between levels in log
 * space and recompute the focus so that an anchor point stays put. The remaining helpers choose
 * grid spacing, scale-bar length, edge placement for off-screen markers and distance labels.
 */
package com.evbeza.common.content.client;

import java.util.Locale;

/** Pure viewport geometry and panel placement for the map. */
final class PalMapView {
  /**
   * Ascending order matters: nextZoom treats neighbouring indices as one step in or out.
   */
  static final double[] ZOOM_STEPS = {0.125, 0.25, 0.375, 0.5, 0.75, 1.0, 1.5, 2.0,
      3.0, 4.0, 6.0, 8.0};

  record Bounds(int left, int top, int width, int height) {
    int right() {
      return left + width;
    }

    int bottom() {
      return top + height;
    }

    double centerX() {
      return left + width / 2d;
    }

    double centerY() {
      return top + height / 2d;
    }

    /**
     * Half-open on the right and bottom, so adjacent bounds never both claim a shared edge.
     */
    boolean contains(double x, double y) {
      return x >= left && x < right() && y >= top && y < bottom();
    }
  }

  /** Area, drawer, temporary-overlay state and the full footer start. */
  record Layout(Bounds map, Bounds drawer, boolean overlay, int footerTop) {}

  record Focus(double x, double z) {}

  private PalMapView() {}

  /**
   * Example for 600x300 with the drawer open: margin 14, top 36, footer 266, map 572x230. The
   * layout docks because 600>=540 and 230>=140. The drawer is min(156,143)=143 wide at left 443,
   * and the map shrinks to 419 wide, leaving a 10 px gap.
   */
  static Layout layout(int width, int height, boolean drawerOpen) {
    int margin = width >= 240 ? 14 : 8;
    int top = height >= 140 ? 36 : 30;
    int footer = height - (height >= 160 ? 34 : 23);
    int mapWidth = Math.max(1, width - margin * 2);
    int mapHeight = Math.max(1, footer - top);
    Bounds map = new Bounds(margin, top, mapWidth, mapHeight);
    if (!drawerOpen) return new Layout(map, null, false, footer);
    boolean docked = width >= 540 && mapHeight >= 140;
    int drawerWidth = docked ? Math.min(156, mapWidth / 4)
        : Math.min(144, mapWidth / 2);
    // The drawer is placed against the unshrunk map's right edge; when undocked it overlays the
    // map instead of narrowing it.
    Bounds drawer = new Bounds(map.right() - drawerWidth, top, drawerWidth, mapHeight);
    if (docked) {
      map = new Bounds(margin, top, mapWidth - drawerWidth - 10, mapHeight);
    }
    return new Layout(map, drawer, !docked, footer);
  }

  /**
   * Exact inverse of screenX for the same view, focus and zoom; zoom must be non-zero.
   */
  static double worldX(Bounds view, double focusX, double zoom, double screenX) {
    return focusX + (screenX - view.centerX()) / zoom;
  }

  static double worldZ(Bounds view, double focusZ, double zoom, double screenY) {
    return focusZ + (screenY - view.centerY()) / zoom;
  }

  static double screenX(Bounds view, double focusX, double zoom, double worldX) {
    return view.centerX() + (worldX - focusX) * zoom;
  }

  static double screenY(Bounds view, double focusZ, double zoom, double worldZ) {
    return view.centerY() + (worldZ - focusZ) * zoom;
  }

  /**
   * Snaps to the nearest ladder step, then moves by at most one step whatever the size of steps.
   * Zoom 0.9 snaps to 1.0, and steps=-3 yields 0.75. steps=0 only snaps, and the clamp keeps the
   * result within the ladder's ends.
   */
  static double nextZoom(double zoom, int steps) {
    int nearest = 0;
    for (int i = 1; i < ZOOM_STEPS.length; i++) {
      if (Math.abs(ZOOM_STEPS[i] - zoom) < Math.abs(ZOOM_STEPS[nearest] - zoom)) nearest = i;
    }
    return ZOOM_STEPS[Math.max(0,
        Math.min(ZOOM_STEPS.length - 1, nearest + Integer.signum(steps)))];
  }

  static Focus anchoredZoom(Bounds view, double centerX, double centerZ, double oldZoom,
      double newZoom, double anchorX, double anchorY) {
    // Keeps the world point under the anchor fixed across the zoom change.
    return new Focus(
        centerX + (anchorX - view.centerX()) * (1d / oldZoom - 1d / newZoom),
        centerZ + (anchorY - view.centerY()) * (1d / oldZoom - 1d / newZoom));
  }

  /** Cubic ease-out interpolation in log space. */
  static double easedZoom(double oldZoom, double newZoom, double progress) {
    // Log-space interpolation makes equal progress feel like equal zoom ratios. From 1 to 4 at
    // progress 0.5, eased is 0.875, giving 4^0.875, about 3.36.
    double clamped = Math.max(0d, Math.min(1d, progress));
    double eased = 1d - Math.pow(1d - clamped, 3d);
    return Math.exp(Math.log(oldZoom) + (Math.log(newZoom) - Math.log(oldZoom)) * eased);
  }

  static double ease(double progress) {
    double clamped = Math.max(0d, Math.min(1d, progress));
    return 1d - Math.pow(1d - clamped, 3d);
  }

  /**
   * Returns the focus that places the target world point exactly under the anchor screen point at
   * this zoom.
   */
  static Focus anchoredFocus(Bounds view, double targetX, double targetZ, double anchorX,
      double anchorY, double zoom) {
    return new Focus(targetX - (anchorX - view.centerX()) / zoom,
        targetZ - (anchorY - view.centerY()) / zoom);
  }

  /** The furthest visible point along (dx,dz), preserving a marker's angle. */
  static double[] edgePoint(double halfWidth, double halfHeight, double dx, double dz) {
    // The smaller ratio is the one that reaches a border first. Half sizes 100x50 with direction
    // (10,10) give ratios 10 and 5, so the point is (50,50) on the bottom or top edge. A direction
    // near zero on both axes returns the centre.
    double scale = Math.min(Math.abs(dx) < 1e-9 ? Double.MAX_VALUE : halfWidth / Math.abs(dx),
        Math.abs(dz) < 1e-9 ? Double.MAX_VALUE : halfHeight / Math.abs(dz));
    return scale == Double.MAX_VALUE ? new double[] {0d, 0d}
        : new double[] {dx * scale, dz * scale};
  }

  /**
   * Doubles from 16 blocks until a grid cell spans at least minimumPixels, capped at 65536. At
   * zoom 0.5 with 40 px, the spans are 8, 16, 32 and then 64 px, giving 128 blocks.
   */
  static int gridBlocks(double zoom, int minimumPixels) {
    int blocks = 16;
    while (blocks * zoom < minimumPixels && blocks < 65536) blocks *= 2;
    return blocks;
  }

  static String distance(double blocks) {
    // Rounds before choosing the unit, so 999.6 becomes 1000 and prints "1.0 km", and negative
    // input shows as "0 m".
    long rounded = Math.round(Math.max(0d, blocks));
    if (rounded >= 1000L) return String.format(Locale.ROOT, "%.1f km", rounded / 1000.0);
    return rounded + " m";
  }

  static int blockAt(double world) {
    // floor rather than a cast keeps negative coordinates in the right block: -0.5 maps to block
    // -1, not 0.
    return (int) Math.floor(world);
  }

  /** Power-of-two scale length that fits the available width. */
  static int scaleBlocks(double zoom, int width) {
    // The target is clamped to 8..96 px. Blocks double while shorter than 65% of the target, then
    // halve once if they overshoot it. For width 200 at zoom 3, the target is 96: 16 blocks is 48
    // px, which is under 62.4, so the value becomes 32 blocks (96 px), which is kept.
    int target = Math.max(8, Math.min(96, width)), blocks = 1;
    while (blocks * zoom < target * .65 && blocks < 4096) blocks *= 2;
    if (blocks * zoom > target && blocks > 1) blocks /= 2;
    return blocks;
  }
}
