/*
 * Builds the incubator heads-up display: lookedAt finds a loaded incubator block entity under the
 * player's crosshair within six blocks, view turns that incubator's progress and the held stack
 * into a View snapshot, and View renders the snapshot as a status line and a detail line from
 * translation keys.
 */
package com.evbeza.common.breeding;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class BreedingIncubatorHud {
    private BreedingIncubatorHud() {}

    public static BreedingBlockEntity lookedAt(Player player) {
        HitResult hit = player.m_19907_(6.0D, 0.0F, false);
        if (hit.m_6662_() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult block) || !player.m_9236_().m_46805_(block.m_82425_())) return null;
        BlockEntity entity = player.m_9236_().m_7702_(block.m_82425_());
        return entity instanceof BreedingBlockEntity incubator && incubator.kind().incubator() ? incubator : null;
    }

    public static View view(BreedingBlockEntity incubator, ItemStack held) {
        // Percent is clamped to 0–100 and is 0 when need is not positive; e.g. progress 30 of need
        // 120 gives 25.
        int percent = incubator.need() > 0.0D ? Math.max(0, Math.min(100, (int) (100.0D * incubator.progress() / incubator.need()))) : 0;
        // The remaining gap is floored at zero, divided by incubationSpeed and rounded up, then
        // capped at Integer.MAX_VALUE; e.g. gap 45 at speed 2 gives 23 seconds.
        int seconds = (int) Math.min(Integer.MAX_VALUE, Math.ceil(Math.max(0.0D, incubator.need() - incubator.progress()) / incubator.incubationSpeed()));
        // The insert flag is true only when the held stack is an egg kind the catalog knows.
        return new View(incubator.egg(), percent, seconds, incubator.ready(), !BreedingItems.eggKey(held).isEmpty());
    }

    public record View(String egg, int percent, int seconds, boolean ready, boolean insert) {
        public Component status() {
            return Component.m_237110_(egg.isEmpty() ? "breeding.palforge.hud.empty" : ready ? "breeding.palforge.ready" : "breeding.palforge.percent", percent);
        }

        public Component detail() {
            if (egg.isEmpty()) return Component.m_237115_(insert ? "breeding.palforge.hud.insert" : "breeding.palforge.hud.hold_egg");
            if (ready) return Component.m_237115_("breeding.palforge.collect");
            // Shows minutes and two-digit seconds; e.g. 125 seconds becomes 2:05.
            return Component.m_237110_("breeding.palforge.remaining", String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        }
    }
}
