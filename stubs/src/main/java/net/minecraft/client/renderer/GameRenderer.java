// Stand-in for Minecraft's GameRenderer (the camera, light and overlay textures, the named shaders and the pick).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    /**
     * Named shaders that are never null; Minecraft's are loaded with the resources and are null
     * until then.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent");

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    /**
     * pick: Minecraft.hitResult becomes what the camera entity looks at: the block within reach (4.5, creative 5), or
     * a pickable entity nearer on the look line (within 3, creative 6; one farther in survival is a miss). The client
     * level shows the server's entities, so the player's own server entity is left out.
     */
    public void pick(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity camera = minecraft.m_91288_();
        if (camera == null || minecraft.f_91073_ == null) return;
        boolean creative = minecraft.f_91074_ != null && minecraft.f_91074_.m_7500_();
        double reach = creative ? 5.0D : 4.5D;
        HitResult hit = camera.m_19907_(reach, partialTick, false);
        Vec3 eye = camera.m_20299_(partialTick);
        Vec3 look = camera.m_20252_(1.0F);
        if (creative) reach = 6.0D;
        EntityHitResult entity = ProjectileUtil.m_37287_(camera, eye, eye.m_82549_(look.m_82490_(reach)),
                camera.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0D),
                e -> !e.m_5833_() && e.m_6087_() && !e.m_20148_().equals(camera.m_20148_()), hit.m_82450_().m_82557_(eye));
        if (entity != null && !creative && eye.m_82557_(entity.m_82450_()) > 9.0D) {
            hit = BlockHitResult.miss(entity.m_82450_(), Direction.getNearest(look.f_82479_, look.f_82480_, look.f_82481_),
                    BlockPos.m_274446_(entity.m_82450_()));
        } else if (entity != null) {
            hit = entity;
        }
        minecraft.f_91077_ = hit;
    }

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
