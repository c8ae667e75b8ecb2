/*
 * Forwards the player input packet to mounted flight control. After vanilla has handled the
 * packet, the value of packet.m_134359_() is passed as the ascending state to the Jetragon or
 * Elphidran mount service, but only for a ride that service says the player owns.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;

import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class JetragonInputMixin {
    @Shadow public ServerPlayer f_9743_;

    @Inject(method = "handlePlayerInput", at = @At("TAIL"))
    private void palforge$nativeFlightInput(ServerboundPlayerInputPacket packet, CallbackInfo info) {
        // The two checks are independent, not if/else, so each service decides on its own whether
        // it owns the current vehicle.
        if (f_9743_.m_20202_() instanceof PalEntity pal
                && PalJetragonMountService.ownsRide(pal, f_9743_)) {
            PalJetragonMountService.setAscending(pal, packet.m_134359_());
        }
        if (f_9743_.m_20202_() instanceof PalEntity pal
                && PalElphidranMountService.ownsRide(pal, f_9743_)) {
            PalElphidranMountService.setAscending(pal, packet.m_134359_());
        }
    }
}
