// Stand-in for GeckoLib's AnimationProcessor (only the queued-clip record the controllers use).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationProcessor<T extends GeoAnimatable> {
    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
