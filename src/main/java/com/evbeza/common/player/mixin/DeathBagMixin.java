/*
 * Runs inside ServerPlayer.die just before the death loot is dropped. It ends every mount, dodge,
 * shield, climb and freeze state the player may be in, hands the death to PalDeathRecovery, and
 * stashes the drops into a loot bag unless the game rule check stops it. The death token from
 * PalToolData links this death to the stash.
 */
package com.evbeza.common.player.mixin;

import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.content.PalToolData;
import com.evbeza.common.loot.LootBagService;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalElphidranMountService;
import com.evbeza.common.player.PalJetragonMountService;
import com.evbeza.common.player.PalShieldService;
import com.evbeza.common.player.PalWeaponMountService;
import com.evbeza.common.player.climb.PalClimbService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class DeathBagMixin {
    /**
     * Injecting before the dropAllDeathLoot call means the player's inventory is still intact when
     * the stash is taken.
     */
    @Inject(method = "die",
            at = @At(value = "INVOKE", shift = At.Shift.BEFORE,
                    target = "Lnet/minecraft/server/level/ServerPlayer;dropAllDeathLoot(Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void palforge$beforeDeathDrops(DamageSource source, CallbackInfo info) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // The token is taken first so the stash below can be tied to the same death record.
        UUID deathToken = PalToolData.rememberDeath(player);
        // These leave and cancel calls run before the early return, so the player's states are
        // cleared even when nothing is stashed.
        PalDodgeService.leave(player);
        PalShieldService.leave(player);
        PalClimbService.leave(player);
        PalFreezeService.leave(player);
        PalJetragonMountService.cancel(player);
        PalElphidranMountService.cancel(player);
        PalWeaponMountService.cancel(player);
        PalDeathRecovery.onDeath(player);

        // With keepInventory on nothing drops, so there is nothing to stash.
        if (player.m_9236_().m_46469_()
                .m_46207_(GameRules.f_46133_)) {
            return;
        }

        // LootBagService.stash gets the token from rememberDeath to tie the bag to this death.
        LootBagService.stash(player, deathToken);
    }
}
