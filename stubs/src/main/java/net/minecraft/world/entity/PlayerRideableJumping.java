// Stand-in for Minecraft's PlayerRideableJumping (a mount whose rider can charge a jump).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    /** onPlayerJump(power) */
    void m_7888_(int power);

    /** canJump */
    boolean m_7132_();

    /** handleStartJump(power) */
    void m_7199_(int power);

    /** handleStopJump */
    void m_8012_();
}
