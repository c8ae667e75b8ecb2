package com.evbeza.common.content.client;

/** Timing policy for terrain page and atlas raster requests. */
public final class PalMapRequestCadence {
  private boolean observed, terrainClaimed, pageClaimed, rasterClaimed;
  private long observedTick, terrainTick, pageTick, rasterTick;

  public boolean allowPage(long tick) {
    observe(tick);
    if (!elapsed(tick, terrainTick, terrainClaimed, 5)
        || !elapsed(tick, pageTick, pageClaimed, 10)) return false;
    // Both pages and rasters share the 5-tick terrain spacing, so one request delays the other
    // kind as well.
    pageTick = tick;
    terrainTick = tick;
    pageClaimed = terrainClaimed = true;
    return true;
  }

  public boolean allowRaster(long tick, boolean atlasOpen) {
    observe(tick);
    if (!rasterReady(tick, atlasOpen)) return false;
    rasterTick = tick;
    terrainTick = tick;
    rasterClaimed = terrainClaimed = true;
    return true;
  }

  /** Read-only check of whether a raster request would currently be allowed. */
  public boolean rasterReady(long tick, boolean atlasOpen) {
    // A tick lower than the last one seen means the clock went back, which lets the request
    // through at once.
    return observed && tick < observedTick
        || elapsed(tick, terrainTick, terrainClaimed, 5)
            && elapsed(tick, rasterTick, rasterClaimed, atlasOpen ? 10 : 5);
  }

  public void reset() {
    observed = pageClaimed = rasterClaimed = terrainClaimed = false;
  }

  private void observe(long tick) {
    // A backwards tick clears all claims, so stale future timestamps cannot block requests.
    if (observed && tick < observedTick) reset();
    observedTick = tick;
    observed = true;
  }

  private static boolean elapsed(long now, long last, boolean claimed, int delay) {
    // The first request is never delayed; the bound check keeps last + delay
    // from overflowing.
    return !claimed || last <= Long.MAX_VALUE - delay && now >= last + delay;
  }
}
