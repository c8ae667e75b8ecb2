/*
 * Replaces a player's melee attack with mounted abilities while riding a PalEntity they control.
 * When the conditions hold, the mounted antlers attack, mounted skill, Jetragon missile and
 * partner weapon requests all fire, and the vanilla attack is cancelled.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.combat.JetragonMountedMissileController;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.combat.PartnerWeaponController;
import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalDeerMountService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalWeaponMountService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class DeerRiderAttackMixin {
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void palforge$mountedAttack(Entity target, CallbackInfo info) {
        // Every condition must hold: player.m_21205_().m_41619_() must be true, player.m_20202_()
        // must be a PalEntity, and at least one of the four mount services must report that this
        // player owns the ride.
        if ((Object) this instanceof ServerPlayer player && player.m_21205_().m_41619_()
                && player.m_20202_() instanceof PalEntity mount
                && (PalDeerMountService.ownsRide(mount, player)
                || PalJetragonMountService.ownsRide(mount, player)
                || PalElphidranMountService.ownsRide(mount, player)
                || PalWeaponMountService.ownsRide(mount, player))) {
            // All four requests fire no matter which service owns the ride, so each controller
            // receives every qualifying attack.
            PalCombatController.requestMountedAntlersAttack(player);
            PalCombatController.requestMountedSkill(player);
            JetragonMountedMissileController.fire(player);
            PartnerWeaponController.fire(player);
            // Cancelling at HEAD skips the whole vanilla attack, so the struck entity takes no
            // melee hit from the rider.
            info.cancel();
        }
    }
}
