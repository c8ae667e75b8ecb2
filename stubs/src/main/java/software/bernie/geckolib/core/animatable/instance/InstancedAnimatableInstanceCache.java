// Stand-in for GeckoLib's InstancedAnimatableInstanceCache (one manager for the one animatable).
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

public class InstancedAnimatableInstanceCache extends AnimatableInstanceCache {
    protected AnimatableManager<?> manager;

    public InstancedAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        if (manager == null) manager = new AnimatableManager<>(animatable);
        return (AnimatableManager<T>) manager;
    }
}
