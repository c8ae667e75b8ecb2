// Stand-in for GeckoLib's KeyFrameData (an instruction keyframe at a start tick).
package software.bernie.geckolib.core.keyframe.event.data;

public abstract class KeyFrameData {
    private final double startTick;

    protected KeyFrameData(double startTick) {
        this.startTick = startTick;
    }
}
