// Stand-in for GeckoLib's GeckoLibUtil (creates animation instance caches).
package software.bernie.geckolib.util;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    /** Entities get one manager of their own; other animatables (items) keep one per instance id. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // Block entities count as singletons here; GeckoLib treats them like entities.
        return createInstanceCache(animatable, !(animatable instanceof Entity));
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable, boolean singletonObject) {
        return singletonObject ? new SingletonAnimatableInstanceCache(animatable)
                : new InstancedAnimatableInstanceCache(animatable);
    }
}
