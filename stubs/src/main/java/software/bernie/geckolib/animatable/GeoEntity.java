// Stand-in for GeckoLib's GeoEntity (an entity with GeckoLib animations; its tick is the entity age).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
}
