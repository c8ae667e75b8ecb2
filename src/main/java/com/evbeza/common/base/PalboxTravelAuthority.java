/*
 * Builds the travel endpoint for a player's Palbox. It prefers the live base record and falls back
 * to a DETACHED receipt only when no base exists. Either way, a Palbox outside the overworld gives
 * null.
 */
package com.evbeza.common.base;

import com.evbeza.common.content.PalToolTravel;

import net.minecraft.server.level.ServerPlayer;

/** Resolves the player's overworld Palbox, active or detached, as a travel endpoint. */
public final class PalboxTravelAuthority {
    private PalboxTravelAuthority() {}

    public static PalToolTravel.PalboxEndpoint snapshot(ServerPlayer player) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null) {
            PalboxManagement.Terminal terminal = PalboxManagement.current(player);
            // RETIRING and REMOVING receipts give no endpoint, and current throws for a malformed
            // receipt.
            return terminal == null || terminal.phase() != PalboxManagement.Phase.DETACHED
                || !"minecraft:overworld".equals(terminal.dimension().toString())
                ? null
                : new PalToolTravel.PalboxEndpoint(terminal.baseId(),terminal.owner(),terminal.dimension().toString(),
                    terminal.origin().m_7949_(),terminal.facing());
        }
        // A base gives an endpoint only when its palboxState is exactly "active".
        if (!"active".equals(base.palboxState) || !"minecraft:overworld".equals(base.dimension.toString())) return null;
        return new PalToolTravel.PalboxEndpoint(base.id, base.owner, base.dimension.toString(), base.origin.m_7949_(), base.palboxFacing);
    }
}
