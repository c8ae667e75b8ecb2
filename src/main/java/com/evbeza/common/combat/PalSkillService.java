/*
 * Handles skill loadouts for Pals. equip refuses dead or spectating players and otherwise returns
 * the answer from TrainerData. equipped gives untamed Pals the defaults for the path part of their
 * species id and their level, tamed Pals the owner's stored loadout on a server level, and an
 * empty list on any other level.
 */
package com.evbeza.common.combat;

import com.evbeza.common.collection.TrainerData;
import com.evbeza.common.entity.PalEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** 技能裝備與查詢；未馴服的 Pal 使用物種預設技能。 */
public final class PalSkillService {
    private PalSkillService() {}

    public static boolean equip(ServerPlayer player, UUID palId, List<String> skillIds) {
        return player != null && player.m_6084_() && !player.m_5833_()
                && TrainerData.get(player.f_8924_).equipSkills(player.m_20148_(), palId, skillIds);
    }

    public static List<PalCombatData.Attack> equipped(PalEntity pal) {
        if (!pal.isTame()) return PalSkills.defaultSkills(pal.getSpeciesId().m_135815_(), pal.getPalLevel());
        return pal.m_9236_() instanceof ServerLevel level
                ? TrainerData.get(level.m_7654_()).equippedSkills(pal.getOwnerUUID(), pal.getPalId()) : List.of();
    }
}
