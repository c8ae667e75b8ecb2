// Stand-in for Minecraft's ModelPart (a pose: position and rotation; no cubes are drawn).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public boolean visible = true;

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        this.x = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    /** copyFrom */
    public void m_104315_(ModelPart other) {
        this.x = other.x;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
    }

    /** translateAndRotate: moves the pose to this part (pixel units to blocks) and turns it ZYX. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(this.x / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);
        if (this.f_104203_ != 0.0F || this.f_104204_ != 0.0F || this.f_104205_ != 0.0F)
            poseStack.m_252781_(new Quaternionf().rotationZYX(this.f_104205_, this.f_104204_, this.f_104203_));
    }
}
