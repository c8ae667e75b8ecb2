/*
 * Adjusts damage at the start of LivingEntity.hurt and reacts once hurt has accepted it. The head
 * hook scales the incoming amount in a fixed order: first the attacker's trainer and partner
 * bonuses, then division by the struck player's health multiplier, and last a pass through
 * ElphidranPartnerService.fireDamage. The return hook acts only when hurt returned true. It then
 * informs base defense, records combat for each player involved and alerts owners in both
 * directions.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.base.BaseDefenseService;
import com.evbeza.common.combat.PalCombatController;
import com.evbeza.common.content.PalToolTravel;
import com.evbeza.common.partner.ElphidranPartnerService;
import com.evbeza.common.partner.PalPartnerSkills;
import com.evbeza.common.progression.PalTrainerAttributeRules;
import com.evbeza.common.progression.PalTrainerAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class CombatPlayerDamageMixin {
    /**
     * With argsOnly and ordinal 0 this targets the first float argument of hurt, and the value
     * returned here replaces it for the rest of the method; originalAmount receives the same
     * argument unchanged.
     */
    @ModifyVariable(method = "hurt", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float palforge$guardianDamage(float amount, DamageSource source, float originalAmount) {
        // Trainer upgrades are applied at the head of hurt, before LivingEntity applies armor,
        // Resistance, Absorption, and enchantments.
        if (source.m_7639_() instanceof ServerPlayer attacker) {
            amount *= PalTrainerAttributes.multiplier(attacker, PalTrainerAttributeRules.Stat.ATTACK);
            amount = PalPartnerSkills.anubisOwnerDamage(attacker, amount);
        }
        if ((Object) this instanceof ServerPlayer player) {
            // Worked example: an attack multiplier of 1.5 turns 10 into 15; if anubisOwnerDamage
            // leaves it at 15 and the struck player's health multiplier is 2, the amount becomes
            // 7.5.
            amount /= (float) PalTrainerAttributes.multiplier(player, PalTrainerAttributeRules.Stat.HEALTH);
        }

        // fireDamage receives the already scaled amount, and its result is the value hurt goes on
        // with.
        return ElphidranPartnerService.fireDamage((LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void palforge$acceptedDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> result) {
        // Comparing against Boolean.TRUE also treats a null result as rejected, so no side effect
        // runs for damage that hurt refused.
        if (!Boolean.TRUE.equals(result.getReturnValue())) {
            return;
        }
        LivingEntity target = (LivingEntity) (Object) this;
        BaseDefenseService.hurt(target, source);

        if (source.m_7639_() instanceof ServerPlayer attacker) {
            PalToolTravel.recordCombat(attacker);
            PalCombatController.alertOwner(attacker, target);
        }
        if (target instanceof ServerPlayer player) {
            PalToolTravel.recordCombat(player);
        }
        // When one player hits another, both get recordCombat, and alertOwner runs twice with the
        // roles swapped: once from the check above and once from this one.
        if (target instanceof ServerPlayer player
                && source.m_7639_() instanceof LivingEntity attacker) {
            PalCombatController.alertOwner(player, attacker);
        }
    }
}
