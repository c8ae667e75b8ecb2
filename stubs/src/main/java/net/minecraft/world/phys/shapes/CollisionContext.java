// Stand-in for Minecraft's CollisionContext (who asks for a collision shape; only the empty context here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() { return EntityCollisionContext.EMPTY; }
}
