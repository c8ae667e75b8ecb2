/*
 * Mixin invoker that lets other code call LevelRenderer's private shouldShowEntityOutlines check.
 */
package com.evbeza.common.player.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes LevelRenderer's entity outline check. */
@Mixin(LevelRenderer.class)
public interface LevelRendererOutlineAccess {
    /**
     * Calling this on a LevelRenderer cast to the interface runs the vanilla method and returns
     * its result.
     */
    @Invoker("shouldShowEntityOutlines")
    boolean palforge$shouldShowEntityOutlines();
}
