// Stand-in for GeckoLib's GeoBone (a baked bone: pivot, cubes, children and its animated transform).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean dontRender;
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean trackingMatrices;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    public GeoBone(GeoBone parent, String name, Boolean dontRender) {
        this.parent = parent;
        this.name = name;
        this.dontRender = dontRender;
    }

    @Override public String getName() { return this.name; }
    @Override public GeoBone getParent() { return this.parent; }
    @Override public List<GeoBone> getChildBones() { return this.children; }
    public List<GeoCube> getCubes() { return this.cubes; }
    public Boolean shouldNeverRender() { return this.dontRender; }

    public BoneSnapshot getInitialSnapshot() { return this.initialSnapshot; }

    public void saveInitialSnapshot() {
        if (this.initialSnapshot == null) this.initialSnapshot = new BoneSnapshot(this);
    }

    public void setTrackingMatrices(boolean tracking) { this.trackingMatrices = tracking; }

    @Override public float getRotX() { return this.rotX; }
    @Override public float getRotY() { return this.rotY; }
    @Override public float getRotZ() { return this.rotZ; }
    /**
     * These setters only store the value; GeckoLib's also mark the rotation, position or scale as
     * changed, and this stub has no such flags.
     */
    @Override public void setRotX(float value) { this.rotX = value; }
    @Override public void setRotY(float value) { this.rotY = value; }
    @Override public void setRotZ(float value) { this.rotZ = value; }
    @Override public float getPosX() { return this.positionX; }
    @Override public float getPosY() { return this.positionY; }
    @Override public float getPosZ() { return this.positionZ; }
    @Override public void setPosX(float value) { this.positionX = value; }
    @Override public void setPosY(float value) { this.positionY = value; }
    @Override public void setPosZ(float value) { this.positionZ = value; }
    @Override public float getScaleX() { return this.scaleX; }
    @Override public float getScaleY() { return this.scaleY; }
    @Override public float getScaleZ() { return this.scaleZ; }
    @Override public void setScaleX(float value) { this.scaleX = value; }
    @Override public void setScaleY(float value) { this.scaleY = value; }
    @Override public void setScaleZ(float value) { this.scaleZ = value; }
    public float getPivotX() { return this.pivotX; }
    public float getPivotY() { return this.pivotY; }
    public float getPivotZ() { return this.pivotZ; }
    public void setPivotX(float value) { this.pivotX = value; }
    public void setPivotY(float value) { this.pivotY = value; }
    public void setPivotZ(float value) { this.pivotZ = value; }
    @Override public boolean isHidden() { return this.hidden; }
    /**
     * In GeckoLib setHidden also sets the bone's children-hidden flag; here only this bone's own
     * flag changes.
     */
    @Override public void setHidden(boolean hidden) { this.hidden = hidden; }
}
