// Stand-in for GeckoLib's SoundKeyframeData (a sound keyframe naming its sound).
package software.bernie.geckolib.core.keyframe.event.data;

public class SoundKeyframeData extends KeyFrameData {
    private final String sound;

    public SoundKeyframeData(double startTick, String sound) {
        super(startTick);
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
