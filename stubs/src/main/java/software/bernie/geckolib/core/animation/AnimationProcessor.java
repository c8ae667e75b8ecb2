// Stand-in for GeckoLib's AnimationProcessor (the queued-clip record the controllers use, and the active model's bones by name).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    /** Makes these top-level bones (and all their children) the ones getBone finds. */
    public void setActiveModel(List<? extends CoreGeoBone> topLevelBones) {
        this.bones.clear();
        for (CoreGeoBone bone : topLevelBones) this.registerGeoBone(bone);
    }

    public void registerGeoBone(CoreGeoBone bone) {
        // GeckoLib also saves the bone's initial snapshot here.
        this.bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) this.registerGeoBone(child);
    }

    /** The active model's bone of that name, or null. */
    public CoreGeoBone getBone(String boneName) { return this.bones.get(boneName); }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
