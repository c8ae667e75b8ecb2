// Stand-in for Minecraft's PlayerModel (the humanoid parts plus the outer skin layers).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's, slim here is only stored and changes no arm part.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_ = new ModelPart();
    public final ModelPart f_103375_ = new ModelPart();
    public final ModelPart f_103376_ = new ModelPart();
    public final ModelPart f_103377_ = new ModelPart();
    public final ModelPart f_103378_ = new ModelPart();
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }
}
