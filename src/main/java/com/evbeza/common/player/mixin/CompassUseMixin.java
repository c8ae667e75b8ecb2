/*
 * Takes over Item.use for compass stacks so that using a compass in either hand opens the Pal
 * Compass menu on the server instead of running vanilla use. Any other item falls through to the
 * normal use logic untouched.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.content.PalCompassService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CompassItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class CompassUseMixin {
    // Own the whole compass interaction: using a compass in either hand opens
    // the Pal Compass menu.
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void evbeza$compass(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> callback) {
        // The stack is read from the hand that triggered use, so main hand and off hand behave the
        // same.
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof CompassItem)) return;
        // The menu is opened only on the server side, but the result below is set on both sides.
        if (player instanceof ServerPlayer serverPlayer) {
            PalCompassService.open(serverPlayer, hand);
        }
        // Setting a return value on the cancellable callback ends use here, so no vanilla compass
        // behaviour runs after the menu request.
        callback.setReturnValue(InteractionResultHolder.m_19092_(stack, level.f_46443_));
    }
}
