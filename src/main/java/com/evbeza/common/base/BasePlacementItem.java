/*
 * Implements the item that places a base's palbox, farm plots and stations, and rotates the facing
 * saved on the held stack. A server tick hook, tickRotation, watches each player's sneak state and
 * advances the stored facing when sneaking starts, which is why using the item while sneaking
 * places nothing. Placement reads the facing through facing, picks a service by the item's kind
 * string, and turns the refusal exceptions those services throw into player messages.
 */
package com.evbeza.common.base;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public final class BasePlacementItem extends Item {
    private static final String FACING_TAG = "PalforgeBaseFacing";
    /**
     * Clockwise order used for rotation; each rotation moves one step along this list, wrapping
     * from west back to north.
     */
    private static final List<String> FACINGS = List.of("north", "east", "south", "west");
    /**
     * Last sneak state seen per player while holding the tool; weak keys let an entry go once its
     * player object is no longer referenced.
     */
    private static final WeakHashMap<ServerPlayer, Boolean> SNEAK_HELD = new WeakHashMap<>();

    /**
     * Uses the stack's saved facing only when it is one of the four names; a missing tag or any
     * other string falls back to playerFacing.
     */
    public static String facing(net.minecraft.world.item.ItemStack stack, String playerFacing) {
        String saved = stack.m_41782_() ? stack.m_41783_().m_128461_(FACING_TAG) : "";
        return FACINGS.contains(saved) ? saved : playerFacing;
    }

    /** Starting to sneak while holding a placement tool rotates its saved facing. */
    public static void tickRotation(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ItemStack held = player.m_21205_();
            // Dropping the entry when the tool is not held makes the next observation start fresh,
            // so picking up the tool while already sneaking does not rotate it.
            if (!(held.m_41720_() instanceof BasePlacementItem) || player.m_5833_()) {
                SNEAK_HELD.remove(player);
                continue;
            }
            boolean sneak = player.m_6144_();
            Boolean was = SNEAK_HELD.put(player, sneak);
            // Rotates only on a change from not sneaking to sneaking: the first observation
            // (null), a held sneak (was true) and a release all do nothing.
            if (was == null || was || !sneak) continue;
            // Steps one place from the effective facing, e.g. saved "west" is index 3, (3 + 1) % 4
            // = 0, giving "north"; with no saved value the player's own facing is the starting
            // point.
            String next = FACINGS.get((FACINGS.indexOf(facing(held, player.m_6350_().m_122433_())) + 1) % FACINGS.size());
            held.m_41784_().m_128359_(FACING_TAG, next);
            // Send the changed stack to the client.
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            player.m_5661_(Component.m_237110_("evbeza.base.placement.rotated",
                    Component.m_237115_("evbeza.base.placement.direction." + next)), true);
        }
    }

    private final String kind;

    public BasePlacementItem(String kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The client reports success without placing anything; all registration happens on the
        // server.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(context.m_43723_() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        if (player.m_6144_()) {
            // Sneaking rotates instead of placing; see tickRotation.
            return InteractionResult.CONSUME;
        }
        ItemStack stack = context.m_43722_();
        BlockPos below = context.m_8083_();
        // If either state check on the clicked block fails, placement is refused before any
        // service is called.
        if (context.m_43725_().m_8055_(below).m_60795_() || !context.m_43725_().m_6425_(below).m_76178_()) {
            return InteractionResult.FAIL;
        }
        // The structure origin is the position next to the clicked block, not the clicked block
        // itself.
        BlockPos station = below.m_7494_();
        String facing = facing(stack, player.m_6350_().m_122433_());
        try {
            // The kind string chooses the service: "palbox" claims a new base, a kind with a farm
            // blueprint builds a plot, and every other kind is placed as a station.
            if ("palbox".equals(kind)) {
                PalBaseService.BaseView base = PalBaseService.claim(player, station, facing);
                player.m_5661_(Component.m_237110_(
                        "evbeza.base.placement.palbox_registered", base.origin().m_123344_()), false);
            } else if (PalFarmCrop.blueprint(kind) != null) {
                PalFarmService.FarmView plot = PalFarmService.build(player, PalFarmCrop.blueprint(kind).id(), station);
                player.m_5661_(Component.m_237110_("evbeza.base.placement.plot_registered",
                        PalFarmService.cropName(plot.crop()), plot.id()), false);
            } else {
                PalBaseService.StationView built = PalBaseService.placeStation(player, kind, station, facing);
                player.m_5661_(Component.m_237110_("evbeza.base.placement.station_registered",
                        Component.m_237115_("block.palforge." + built.kind()), built.id()), false);
            }
            return InteractionResult.CONSUME;
        } catch (BaseProgressionException exception) {
            player.m_5661_(exception.component(), true);
            return InteractionResult.FAIL;
        } catch (IllegalArgumentException exception) {
            String message = exception.getMessage();
            // Messages that start with "evbeza." are treated as translation keys; any other
            // message is shown literally, and a null message gets a generic notice.
            player.m_5661_(message == null
                            ? Component.m_237115_("evbeza.base.placement.unavailable")
                            : message.startsWith("evbeza.") ? Component.m_237115_(message) : Component.m_237113_(message),
                    true);
            return InteractionResult.FAIL;
        }
    }
}
