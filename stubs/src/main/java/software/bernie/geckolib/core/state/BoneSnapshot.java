// Stand-in for GeckoLib's BoneSnapshot (a bone's transforms saved at one moment).
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Values are fixed at construction; GeckoLib's BoneSnapshot can also update them and track
 * animation progress, which this stub lacks.
 */
public class BoneSnapshot {
    private final CoreGeoBone bone;
    private float scaleX, scaleY, scaleZ;
    private float offsetX, offsetY, offsetZ;
    private float rotX, rotY, rotZ;

    public BoneSnapshot(CoreGeoBone bone) {
        this.bone = bone;
        this.rotX = bone.getRotX(); this.rotY = bone.getRotY(); this.rotZ = bone.getRotZ();
        this.offsetX = bone.getPosX(); this.offsetY = bone.getPosY(); this.offsetZ = bone.getPosZ();
        this.scaleX = bone.getScaleX(); this.scaleY = bone.getScaleY(); this.scaleZ = bone.getScaleZ();
    }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
}
