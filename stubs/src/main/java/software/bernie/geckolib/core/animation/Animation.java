// Stand-in for GeckoLib's Animation (one baked clip: name, length in ticks, loop type).
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length, LoopType loopType) {
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }

    /** A pause of the given ticks, as RawAnimation.thenWait asks for. */
    public static Animation generateWaitAnimation(double ticks) {
        return new Animation(RawAnimation.Stage.WAIT, ticks, LoopType.PLAY_ONCE);
    }
}
