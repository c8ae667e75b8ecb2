/*
 * On each client tick, forwards an ascend flag to PalJetragonMountService and to
 * PalElphidranMountService, each only while its own ownsRide check on f_91074_ passes.
 */
package com.evbeza.common.player;

import com.evbeza.common.entity.PalEntity;

import net.minecraft.client.Minecraft;

public final class PalJetragonClient {
    private PalJetragonClient() {
    }

    public static void tick(Minecraft client) {
        if (client.f_91074_ != null
            && client.f_91074_.m_20202_() instanceof PalEntity pal
            && PalJetragonMountService.ownsRide(pal, client.f_91074_)
        ) {
            // The flag is true only when f_91080_ is null and f_91066_.f_92089_.m_90857_() returns
            // true.
            PalJetragonMountService.setAscending(
                pal,
                client.f_91080_ == null && client.f_91066_.f_92089_.m_90857_()
            );
        }
        if (client.f_91074_ != null
            && client.f_91074_.m_20202_() instanceof PalEntity pal
            && PalElphidranMountService.ownsRide(pal, client.f_91074_)
        ) {
            PalElphidranMountService.setAscending(
                pal,
                client.f_91080_ == null && client.f_91066_.f_92089_.m_90857_()
            );
        }
    }
}
