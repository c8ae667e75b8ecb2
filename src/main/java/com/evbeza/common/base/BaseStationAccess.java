/*
 * Resolves the base and station a player is acting on, and throws a BaseProgressionException with
 * an "evbeza.base.parity.error." key when any access check fails.
 */
package com.evbeza.common.base;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class BaseStationAccess {
    record Target(PalBaseSavedData.Base base, PalBaseSavedData.Station station) {}

    private BaseStationAccess() {}

    /**
     * Takes the base stored under the player's id and requires the player to pass both
     * entity-state checks, be in the base's dimension and stand inside it; every failure reports
     * the same "access" error.
     */
    static PalBaseSavedData.Base base(ServerPlayer player) {
        PalBaseSavedData.Base base = PalBaseSavedData.get(player.f_8924_).bases.get(player.m_20148_());
        if (base == null || !player.m_6084_() || player.m_213877_()
                || !base.dimension.equals(player.m_9236_().m_46472_().m_135782_())
                || !base.contains(player.m_20183_())) {
            throw error("access");
        }
        return base;
    }

    static Target station(ServerPlayer player, String id, boolean verifyFunctional) {
        PalBaseSavedData.Base base = base(player);
        PalBaseSavedData.Station station = base.stations.get(id);
        // A missing station, or one whose position fails the level check, is reported as
        // "station".
        if (station == null || !player.m_284548_().m_46805_(station.pos)) {
            throw error("station");
        }
        // Range is measured to each structural part of the station, not only its origin, so at
        // least one part's centre must be within 36 by the player's distance measure.
        boolean near = BaseStructureGeometry.parts(station.kind.id(), station.facing).stream()
                .anyMatch(part -> player.m_20238_(Vec3.m_82512_(
                        station.pos.m_121955_(part.offset()))) <= 36d);
        if (!near) throw error("range");
        // The functional check runs only when requested: the station state must be "active" and
        // its world structure intact, otherwise "damaged" is thrown.
        if (verifyFunctional && (!"active".equals(station.state)
                || !BaseStructureWorld.intact(player.m_284548_(), base.owner, station.id,
                station.kind.id(), station.facing, station.pos))) {
            throw error("damaged");
        }
        return new Target(base, station);
    }

    static BaseProgressionException error(String suffix, Object... arguments) {
        return new BaseProgressionException("evbeza.base.parity.error." + suffix, arguments);
    }
}
