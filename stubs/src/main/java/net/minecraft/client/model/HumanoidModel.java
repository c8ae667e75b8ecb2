// Stand-in for Minecraft's HumanoidModel (head, body, arms and legs as poses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Parts here are empty and fixed, unlike Minecraft's, which bakes them from a model root.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_ = new ModelPart();
    public final ModelPart f_102809_ = new ModelPart();
    public final ModelPart f_102810_ = new ModelPart();
    public final ModelPart f_102811_ = new ModelPart();
    public final ModelPart f_102812_ = new ModelPart();
    public final ModelPart f_102813_ = new ModelPart();
    public final ModelPart f_102814_ = new ModelPart();

    public HumanoidModel() {
        this.f_102811_.m_104227_(-5.0F, 2.0F, 0.0F);
        this.f_102812_.m_104227_(5.0F, 2.0F, 0.0F);
        this.f_102813_.m_104227_(-1.9F, 12.0F, 0.0F);
        this.f_102814_.m_104227_(1.9F, 12.0F, 0.0F);
    }
}
