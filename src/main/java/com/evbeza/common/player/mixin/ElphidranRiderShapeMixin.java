/*
 * Reshapes a player seated on an Elphidran mount. While PalElphidranMountService reports the ride
 * as mounted, the player's dimensions and standing eye height are computed from the seat lean
 * through PalElphidranSeatMath instead of from the pose. On dismount, a flag set at the start of
 * removeVehicle tells the end of removeVehicle to call m_6210_ once, so the vanilla shape comes
 * back.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.entity.PalEntity;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalElphidranSeatMath;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class ElphidranRiderShapeMixin {
    /**
     * Carries state from the HEAD to the RETURN of removeVehicle, because the mount has to be
     * inspected before the removal runs.
     */
    @Unique private boolean palforge$restoreElphidranShape;

    /**
     * Returns null unless the vehicle is a PalEntity that isMounted accepts; null leaves both
     * shape hooks to vanilla.
     */
    private PalEntity palforge$elphidran() {
        Player player = (Player) (Object) this;
        return player.m_20202_() instanceof PalEntity pal && PalElphidranMountService.isMounted(pal) ? pal : null;
    }

    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void palforge$seatedShape(Pose pose, CallbackInfoReturnable<EntityDimensions> result) {
        PalEntity pal = palforge$elphidran();
        if (pal == null) return;
        // Width, height and eye height all derive from the same lean value from seatPose(pal,
        // 0.0F), so the three stay consistent with each other.
        double lean = PalElphidranMountService.seatPose(pal, 0.0F).lean();
        result.setReturnValue(EntityDimensions.m_20395_(
                (float) PalElphidranSeatMath.riderWidth(lean),
                (float) PalElphidranSeatMath.riderHeight(lean)));
    }

    @Inject(method = "getStandingEyeHeight", at = @At("HEAD"), cancellable = true)
    private void palforge$seatedEye(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> result) {
        PalEntity pal = palforge$elphidran();
        if (pal != null) {
            result.setReturnValue((float) PalElphidranSeatMath.riderEyeHeight(
                    PalElphidranMountService.seatPose(pal, 0.0F).lean()));
        }
    }

    @Inject(method = "removeVehicle", at = @At("HEAD"))
    private void palforge$rememberShape(CallbackInfo callback) {
        // This uses species rather than isMounted, so any Elphidran vehicle marks the shape for
        // restoring even if it no longer counts as mounted.
        palforge$restoreElphidranShape = ((Player) (Object) this).m_20202_() instanceof PalEntity pal
                && PalElphidranMountService.species(pal);
    }

    @Inject(method = "removeVehicle", at = @At("RETURN"))
    private void palforge$restoreShape(CallbackInfo callback) {
        // The flag is cleared before m_6210_ runs, so a later removeVehicle without an Elphidran
        // does nothing here.
        if (palforge$restoreElphidranShape) {
            palforge$restoreElphidranShape = false;
            ((Player) (Object) this).m_6210_();
        }
    }
}
