/*
 * Holds the grove's immutable growth state and its pure transitions, with no game or storage
 * access. A grove always has a current wood. Planting sets a pending wood that passes through
 * STAGES stages of STAGE_SECONDS each, advanced either by elapsed time in grow or one stage per
 * successful fertilize. At the end the pending wood becomes the mature wood.
 */
package com.evbeza.common.base;

import java.util.List;

/** Pure 12-wood grove lifecycle rules. */
public final class PalGroveRules {
  public static final int STAGES = 3;
  public static final double STAGE_SECONDS = 400;
  public static final double BONE_MEAL_CHANCE = 0.45;
  public static final List<String> WOODS =
      List.of(
          "oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
          "cherry", "pale_oak", "poplar", "crimson", "warped");

  private PalGroveRules() {}

  public record State(
      String wood, String pending, int stage, double progress) {
    /**
     * Requires a known wood, a pending value that is empty or a known wood, stage 0 to 2, and
     * finite progress from 0 to 400; an empty pending value means mature and also needs stage 2
     * with progress 0.
     */
    public State {
      if (!WOODS.contains(wood)
          || pending == null
          || (!pending.isEmpty() && !WOODS.contains(pending))
          || stage < 0
          || stage >= STAGES
          || !Double.isFinite(progress)
          || progress < 0
          || progress > STAGE_SECONDS
          || pending.isEmpty() && (stage != STAGES - 1 || progress != 0))
        throw new IllegalArgumentException("grove state");
    }

    public boolean mature() {
      return pending.isEmpty();
    }

    /**
     * Floored share of the 1200 total seconds: stage 1 with progress 200 gives (400+200)*100/1200
     * = 50.
     */
    public int percent() {
      return mature()
          ? 100
          : Math.min(
              100,
              (int)
                  Math.floor(
                      (stage * STAGE_SECONDS + progress) * 100 / (STAGES * STAGE_SECONDS)));
    }

    public String visualWood() {
      return mature() ? wood : pending;
    }

    /**
     * A mature grove reports STAGES, one past the last growing stage.
     */
    public int visualStage() {
      return mature() ? STAGES : stage;
    }
  }

  public static State initial() {
    return mature("oak");
  }

  public static State mature(String wood) {
    return new State(wood, "", STAGES - 1, 0);
  }

  public static State plant(State before, String wood, int stock) {
    if (!WOODS.contains(wood)) throw new IllegalArgumentException("wood");
    if (!before.mature()) throw new IllegalArgumentException("growing");
    if (before.wood().equals(wood)) throw new IllegalArgumentException("same");
    if (stock != 0) throw new IllegalArgumentException("stock");
    // The old wood stays current while the new wood is pending at stage 0.
    return new State(before.wood(), wood, 0, 0);
  }

  public static State grow(State before, double seconds) {
    if (!Double.isFinite(seconds) || seconds < 0) throw new IllegalArgumentException("seconds");
    if (before.mature() || seconds == 0) return before;
    double progress = before.progress() + seconds;
    int stage = before.stage();
    // Carries overflow across stages: stage 0 at 350 plus 500 seconds gives 850, then stage 1 at
    // 450, then stage 2 at 50. Reaching stage 3 returns the mature pending wood and drops any
    // leftover seconds.
    while (progress >= STAGE_SECONDS) {
      progress -= STAGE_SECONDS;
      stage++;
      if (stage == STAGES) return mature(before.pending());
    }
    return new State(before.wood(), before.pending(), stage, progress);
  }

  public static State fertilize(State before, boolean succeeds) {
    if (before.mature()) throw new IllegalArgumentException("mature");
    if (!succeeds) return before;
    // A success skips the rest of the current stage and resets progress; from the last stage it
    // matures the grove.
    return before.stage() == STAGES - 1
        ? mature(before.pending())
        : new State(before.wood(), before.pending(), before.stage() + 1, 0);
  }
}
