// Stand-in for Minecraft's TextureSheetParticle (a quad particle showing one sprite of a sprite set).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Without a sprite the UV getters give the whole 0 to 1 range; Minecraft's read the sprite and
 * fail on null.
 */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite sprite;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }

    /** pickSprite */
    public void m_108335_(SpriteSet sprites) { this.setSprite(sprites.get(this.f_107223_)); }

    @Override
    protected float m_5970_() { return this.sprite == null ? 0.0F : this.sprite.getU0(); }

    @Override
    protected float m_5952_() { return this.sprite == null ? 1.0F : this.sprite.getU1(); }

    @Override
    protected float m_5951_() { return this.sprite == null ? 0.0F : this.sprite.getV0(); }

    @Override
    protected float m_5950_() { return this.sprite == null ? 1.0F : this.sprite.getV1(); }
}
