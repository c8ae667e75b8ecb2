// Stand-in for GeckoLib's GeoVertex (one corner of a quad, in model pixels).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
