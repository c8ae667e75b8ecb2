/*
 * Hooks the server's handling of the swing packet so that each main-hand swing sends the same
 * mounted and partner fire requests as a mounted attack, plus a roster partner request. It runs
 * after vanilla has handled the packet and makes no mount or held-item check of its own.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.combat.JetragonMountedMissileController;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PartnerWeaponController;
import com.evbeza.common.partner.RosterPartnerService;

import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DeerSwingMixin {
    @Shadow public ServerPlayer f_9743_;

    // Mounted attacks also fire from the main-hand swing packet, so they respond
    // as soon as the client swings, without waiting for an entity to be hit.
    @Inject(method = "handleAnimate", at = @At("TAIL"))
    private void palforge$mountedSwing(ServerboundSwingPacket packet,
            CallbackInfo info) {
        // Off-hand swings are ignored, so only the main-hand swing can trigger these requests.
        if (packet.m_134674_() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Unlike DeerRiderAttackMixin, nothing is cancelled here and no ownership check is made,
        // so each call below receives every main-hand swing.
        PalCombatController.requestMountedAntlersAttack(f_9743_);
        PalCombatController.requestMountedSkill(f_9743_);
        JetragonMountedMissileController.fire(f_9743_);
        PartnerWeaponController.fire(f_9743_);
        // RosterPartnerService.fire is requested only from the swing path, not from the mounted
        // attack hook.
        RosterPartnerService.fire(f_9743_);
    }
}
