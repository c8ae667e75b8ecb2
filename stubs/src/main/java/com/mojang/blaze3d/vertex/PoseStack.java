// Stand-in for Mojang's PoseStack (a stack of model and normal matrices, kept with JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return this.pose; }

        public Matrix3f m_252943_() { return this.normal; }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        this.stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = this.stack.getLast();
        this.stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        // Popping the bottom pose is ignored here; Mojang's popPose removes it anyway.
        if (this.stack.size() > 1) this.stack.removeLast();
    }

    public Pose m_85850_() { return this.stack.getLast(); }

    public void m_85837_(double x, double y, double z) { this.m_252880_((float) x, (float) y, (float) z); }

    public void m_252880_(float x, float y, float z) { this.stack.getLast().pose.translate(x, y, z); }

    public void m_85841_(float x, float y, float z) {
        Pose top = this.stack.getLast();
        top.pose.scale(x, y, z);
        // Mojang's scale keeps the normal matrix for equal positive factors and normalises the
        // inverse factors; here a scale of 2,2,2 halves it.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = this.stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void m_252931_(Matrix4f matrix) {
        Pose top = this.stack.getLast();
        top.pose.mul(matrix);
    }
}
