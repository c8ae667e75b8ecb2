// Stand-in for Minecraft's GameRenderer (the camera, light and overlay textures, and the named shaders).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent");

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    /** getMainCamera */
    public Camera m_109153_() { return this.mainCamera; }

    /** lightTexture */
    public LightTexture m_109154_() { return this.lightTexture; }

    /** overlayTexture */
    public OverlayTexture m_109155_() { return this.overlayTexture; }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() { return POSITION_TEX_COLOR; }

    /** getParticleShader */
    public static ShaderInstance m_172829_() { return PARTICLE; }

    /** getRendertypeEntityTranslucentShader */
    public static ShaderInstance m_172667_() { return ENTITY_TRANSLUCENT; }
}
