// Stand-in for GeckoLib's CoreGeoBone (a bone's name, transforms and visibility).
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

/**
 * Only transforms and visibility here; GeckoLib's also declares snapshots and change flags.
 */
public interface CoreGeoBone {
    String getName();

    CoreGeoBone getParent();

    List<? extends CoreGeoBone> getChildBones();

    float getRotX();
    float getRotY();
    float getRotZ();
    void setRotX(float value);
    void setRotY(float value);
    void setRotZ(float value);

    float getPosX();
    float getPosY();
    float getPosZ();
    void setPosX(float value);
    void setPosY(float value);
    void setPosZ(float value);

    float getPivotX();
    float getPivotY();
    float getPivotZ();

    float getScaleX();
    float getScaleY();
    float getScaleZ();
    void setScaleX(float value);
    void setScaleY(float value);
    void setScaleZ(float value);

    boolean isHidden();
    void setHidden(boolean hidden);
}
