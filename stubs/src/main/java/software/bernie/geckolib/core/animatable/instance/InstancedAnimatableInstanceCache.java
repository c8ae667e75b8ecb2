// Stand-in for GeckoLib's InstancedAnimatableInstanceCache (one manager for the one animatable).
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class InstancedAnimatableInstanceCache extends AnimatableInstanceCache {
    public InstancedAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }
}
