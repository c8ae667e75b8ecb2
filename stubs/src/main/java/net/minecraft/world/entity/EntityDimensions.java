// Stand-in for Minecraft's EntityDimensions (width and height of an entity's box).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    /** width */
    public final float f_20377_;
    /** height */
    public final float f_20378_;
    public final boolean fixed;

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.fixed = fixed;
    }

    /** scalable(width, height) */
    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, true);
    }

    /** makeBoundingBox(x, y, z): the box centred on x/z with its bottom at y. */
    public AABB m_20393_(double x, double y, double z) {
        double half = this.f_20377_ / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + this.f_20378_, z + half);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + this.f_20377_ + ", h=" + this.f_20378_ + ", fixed=" + this.fixed;
    }
}
