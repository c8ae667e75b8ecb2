// Stand-in for GeckoLib's GeoModel (names the model, texture and animation files of an animatable; bones come from the baked model).
package software.bernie.geckolib.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * getAnimation always gives null in this stub, while GeckoLib looks the name up in the baked
 * animations of the model's animation resource.
 */
public abstract class GeoModel<T extends GeoAnimatable> implements CoreGeoModel<T> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) { return RenderType.m_110458_(texture); }

    /** The baked model of that location; a missing model file is an error, as in GeckoLib. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) throw new IllegalArgumentException("Unable to find model: " + location);
        if (model != this.currentModel) this.processor.setActiveModel(model.topLevelBones());
        this.currentModel = model;
        return model;
    }

    @Override
    public Animation getAnimation(T animatable, String name) { return null; }

    public AnimationProcessor<T> getAnimationProcessor() { return this.processor; }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
