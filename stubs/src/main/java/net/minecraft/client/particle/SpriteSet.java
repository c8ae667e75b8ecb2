// Stand-in for Minecraft's SpriteSet (the sprites of one particle type).
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get(random) */
    TextureAtlasSprite get(RandomSource random);
}
