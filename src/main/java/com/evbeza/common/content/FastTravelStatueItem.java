package com.evbeza.common.content;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Creative tool that builds a registered fast-travel statue on the clicked block. It is not used
 * up, since placement is creative only.
 */
public final class FastTravelStatueItem extends Item {
    public FastTravelStatueItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The client reports success without acting; all placement happens on the server.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // PASS rather than FAIL, so a use with no server player behind it is left to other
        // handlers.
        if (!(context.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        try {
            // The statue stands on the clicked block, the same spot the client preview aims at.
            PalToolTravel.placeCreative(player, context.m_8083_().m_7494_());
            // CONSUME on the server marks the use as handled; the stack is never shrunk.
            return InteractionResult.CONSUME;
        } catch (RuntimeException failure) {
            // Refusals carry a translation key as their message; one without a message falls back
            // to the generic placement failure.
            PalToolTravel.tell(player, failure.getMessage() == null ? "evbeza.travel.placement_failed" : failure.getMessage());
            return InteractionResult.FAIL;
        }
    }
}
