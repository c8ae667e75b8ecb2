// Stand-in for GeckoLib's CoreGeoModel (looks up bones and animation clips for an animatable).
package software.bernie.geckolib.core.animatable.model;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationState;

public interface CoreGeoModel<E extends GeoAnimatable> {
    /** The clip of that name, or null when the model has none. */
    Animation getAnimation(E animatable, String name);

    default void setCustomAnimations(E animatable, long instanceId, AnimationState<E> animationState) {
    }
}
