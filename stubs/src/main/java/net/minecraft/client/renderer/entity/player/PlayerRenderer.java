// Stand-in for Minecraft's PlayerRenderer (the player model with its layers).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim), 0.5F);
    }

    /**
     * This stub returns one fixed skin for every player, while the game returns each player's own
     * skin.
     */
    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) { return STEVE; }
}
