/*
 * Throws a sphere projectile from an item whose variant id must be a key of
 * CaptureBalance.SPHERES. On the client, use only triggers PalThrowService. On the server it
 * spawns, aims and adds the projectile, then consumes one sphere, which a partner skill may
 * refund. It then fires PalThrowService, swings the hand and applies a 12-tick cooldown.
 */
package com.evbeza.common.item;

import com.evbeza.common.balance.CaptureBalance;
import com.evbeza.common.collection.PalDeathRecovery;
import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.entity.PalSphereProjectile;
import com.evbeza.common.partner.PalPartnerSkills;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class PalSphereItem extends Item {
    private final Supplier<EntityType<PalSphereProjectile>> projectileType;
    private final String sphereId;

    public PalSphereItem(Supplier<EntityType<PalSphereProjectile>> projectileType, String sphereId,
                         Properties properties) {
        super(properties);
        this.projectileType = Objects.requireNonNull(projectileType, "projectileType");
        // Unknown ids fail at construction, so every instance carries a supported sphere id.
        if (!CaptureBalance.SPHERES.containsKey(sphereId)) {
            throw new IllegalArgumentException("Unsupported Evbeza sphere: " + sphereId);
        }
        this.sphereId = sphereId;
    }

    public String sphereId() {
        return sphereId;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (PalDeathRecovery.isRecoveryItem(held)) {
            // Recovery items are never thrown.
            return InteractionResultHolder.m_19100_(held);
        }
        if (level.f_46443_) {
            PalThrowService.fire(player, hand);
            return InteractionResultHolder.m_19092_(held, true);
        }
        PalSphereProjectile projectile = projectileType.get().m_20615_(level);
        if (projectile == null) {
            return InteractionResultHolder.m_19100_(held);
        }
        projectile.m_5602_(player);
        // Spawns 0.1 below the player's eye height, then is aimed along the player's rotation at
        // speed 1.5 with 1.0 inaccuracy.
        projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        // Store the thrown sphere variant on the projectile.
        projectile.m_37446_(new ItemStack(this));
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.5F, 1.0F);
        // If the level rejects the projectile, nothing is consumed and no cooldown is set.
        if (!level.m_7967_(projectile)) {
            return InteractionResultHolder.m_19100_(held);
        }
        if (!player.m_150110_().f_35937_) {
            // The refund applies only when the shrink actually removed one. Because the same stack
            // is grown back, even the last sphere can be restored (count 1 to 0 to 1).
            int before = held.m_41613_();
            held.m_41774_(1);
            // A partner skill may refund the consumed sphere.
            if (before > 0 && held.m_41613_() == before - 1
                    && player instanceof ServerPlayer trainer
                    && PalPartnerSkills.recoverConsumedSphere(trainer)) {
                held.m_41769_(1);
            }
        }
        PalThrowService.fire(player, hand);
        player.m_21011_(hand, true);
        // The cooldown is set on this item even when the sphere was refunded.
        player.m_36335_().m_41524_(this, 12);
        return InteractionResultHolder.m_19092_(held, false);
    }
}
