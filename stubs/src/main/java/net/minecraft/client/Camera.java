// Stand-in for Minecraft's Camera (follows an entity's eyes; position and facing vectors).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;
    private boolean detached;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** setup: the camera sits at the entity's eyes and looks where it looks. */
    public void setup(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        // The partial tick and detached flag move nothing here, while Minecraft interpolates the
        // eye position and pulls a detached camera back behind the entity.
        if (entity == null) return;
        this.position = entity.m_146892_();
        this.setRotation(entity.m_146908_(), entity.m_146909_());
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.rotation.rotationYXZ(-yRot * ((float) Math.PI / 180.0F), xRot * ((float) Math.PI / 180.0F), 0.0F);
        this.forwards.set(0.0F, 0.0F, 1.0F).rotate(this.rotation);
        this.up.set(0.0F, 1.0F, 0.0F).rotate(this.rotation);
        this.left.set(1.0F, 0.0F, 0.0F).rotate(this.rotation);
    }

    /** getPosition */
    public Vec3 m_90583_() { return this.position; }

    /** rotation */
    public Quaternionf m_253121_() { return this.rotation; }

    /** getUpVector */
    public Vector3f m_253028_() { return this.up; }

    /** getLeftVector */
    public Vector3f m_252775_() { return this.left; }

    /** isDetached */
    public boolean m_90594_() { return this.detached; }
}
