package com.evbeza.common.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evbeza.common.breeding.BreedingRules;
import com.evbeza.common.client.PalCombatCoreParticle;
import com.evbeza.common.combat.PalCombatData;
import com.evbeza.common.entity.PalEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-driven projectile flights on the client: their interpolated positions,
 * the effects that trail them and the head quads drawn for them.
 */
public final class PalVfxFlights {
    /** Client ticks without a move before a flight is treated as spent. */
    private static final int STALE_TICKS = 5;

    /**
     * Static holder with no instances. All state is the FLIGHTS map, which is only used from the
     * client thread.
     */
    private PalVfxFlights() {}

    /** A live flight, interpolated over one tick between the last two positions
     *  the server sent. {@link #updated} marks when {@link #current} arrived. */
    static final class Flight {
        final String attack;
        Vec3 previous;
        Vec3 current;
        Vec3 direction;
        long updated = System.nanoTime();
        int idleTicks;
        /** Effects anchored on the flying position so they trail the projectile. */
        final List<PalVfxEngine.Emitter> attached = new ArrayList<>();

        Flight(String attack, Vec3 at, Vec3 direction) {
            this.attack = attack;
            this.previous = at;
            this.current = at;
            this.direction = direction;
        }

        Vec3 position() {
            // One server tick is 50 ms, so t runs from 0 to 1 across one tick and then holds at
            // current if no newer move arrives.
            double t = Mth.m_14008_((System.nanoTime() - updated) / 50_000_000.0, 0.0, 1.0);
            return previous.m_82549_(current.m_82546_(previous).m_82490_(t));
        }
    }

    /**
     * Flights keyed by the server-side projectile id.
     */
    private static final Map<Integer, Flight> FLIGHTS = new HashMap<>();

    public static void start(int id, String attack, Vec3 at, Vec3 dir, List<String> bind) {
        // Reusing an id first ends the old flight, so its trailing emitters stop instead of
        // leaking.
        end(id, at);
        Flight flight = new Flight(attack, at, dir);
        FLIGHTS.put(id, flight);

        // Anchor the bound effects on the flying position so they trail the projectile.
        Supplier<Vec3> anchor = flight::position;
        for (String effectId : bind) {
            PalVfxEngine.Emitter emitter = PalVfxEngine.spawn(effectId, at, Map.of(), anchor);
            // Effects that fail to spawn return null and are skipped.
            if (emitter != null) {
                flight.attached.add(emitter);
            }
        }
    }

    /** A fresh position for a live flight, moving toward it over the next tick.
     *  An unknown id is ignored. */
    public static void move(int id, Vec3 at, Vec3 dir) {
        Flight flight = FLIGHTS.get(id);
        if (flight == null) {
            return;
        }
        // The new segment starts from the currently drawn point rather than the old target, so the
        // projectile does not jump back when a move arrives mid-tick.
        flight.previous = flight.position();
        flight.current = at;
        // A near-zero direction keeps the last heading, so the head quad never loses its
        // orientation.
        if (dir.m_82556_() > 1.0e-8) {
            flight.direction = dir;
        }
        flight.updated = System.nanoTime();
        flight.idleTicks = 0;
    }

    /**
     * Ends a flight at the position the server reports and stops its attached effects.
     */
    public static void end(int id, Vec3 at) {
        Flight flight = FLIGHTS.remove(id);
        if (flight == null) {
            return;
        }
        // Collapsing both ends pins the position at the end point for anchors that are still held.
        flight.current = at;
        flight.previous = at;
        for (PalVfxEngine.Emitter emitter : flight.attached) {
            emitter.stop();
        }
    }

    /**
     * Forget flights that have not moved for more than {@link #STALE_TICKS} ticks,
     * stopping their attached effects.
     */
    static void tick(ClientLevel level) {
        Iterator<Flight> iterator = FLIGHTS.values().iterator();
        while (iterator.hasNext()) {
            Flight flight = iterator.next();
            // idleTicks is reset by move, so a flight is dropped on the sixth client tick without
            // an update.
            if (++flight.idleTicks > STALE_TICKS) {
                for (PalVfxEngine.Emitter emitter : flight.attached) {
                    emitter.stop();
                }
                iterator.remove();
            }
        }
    }

    /** Draw every live flight's head quad along its direction. */
    public static void renderCores(PoseStack pose, Camera camera, float partialTick) {
        if (FLIGHTS.isEmpty()) {
            return;
        }
        // The pose is pushed into the model-view stack because the core quads are drawn through
        // RenderSystem and not a buffer source. The finally block pops it and the enabled textures
        // again even if a draw throws.
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_252931_(pose.m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        GameRenderer renderer = Minecraft.m_91087_().f_91063_;
        // Enable the lightmap and overlay textures for the core quads.
        renderer.m_109154_().m_109896_();
        renderer.m_109155_().m_118087_();
        RenderSystem.enableDepthTest();
        try {
            Vec3 cam = camera.m_90583_();
            for (Flight flight : FLIGHTS.values()) {
                PalCombatData.Attack data = PalCombatData.byId(flight.attack);
                // Attacks without combat data are skipped, except "aerial_missile", which is drawn
                // anyway.
                if (data == null && !"aerial_missile".equals(flight.attack)) {
                    continue;
                }
                Vec3 at = flight.position();
                PalCombatCoreParticle.draw(
                        flight.attack,
                        at.f_82479_ - cam.f_82479_,
                        at.f_82480_ - cam.f_82480_,
                        at.f_82481_ - cam.f_82481_,
                        flight.direction);
            }
        } finally {
            renderer.m_109155_().m_118098_();
            renderer.m_109154_().m_109891_();
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * The world position a named locator of an attack takes on a Pal at the given
     * tick, scaled by the Pal's growth and turned with its body yaw. Yields null
     * when the level, the Pal, the attack or the locator is missing.
     */
    public static Supplier<Vec3> locator(int entityId, String attackId, String bone, double tick) {
        return () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) {
                return null;
            }
            Entity entity = level.m_6815_(entityId);
            PalCombatData.Attack attack = PalCombatData.byId(attackId);
            if (!(entity instanceof PalEntity pal) || attack == null) {
                return null;
            }
            Vec3 offset;
            try {
                // attack.point throws IllegalStateException for a locator it does not know, which
                // is treated like a missing Pal.
                offset = attack.point(bone, tick).m_82490_(BreedingRules.scale(pal.getGrowth()));
            } catch (IllegalStateException absent) {
                return null;
            }
            float partialTick = Minecraft.m_91087_().m_91296_();
            Vec3 base = pal.m_20318_(partialTick);
            // The body yaw is interpolated by the partial tick, so the locator turns smoothly with
            // the rendered body.
            double yaw = Math.toRadians(Mth.m_14189_(partialTick, pal.f_20884_, pal.f_20883_));
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            // The offset is rotated about Y by the yaw, and the vertical component passes through
            // unchanged.
            return base.m_82520_(
                    offset.f_82479_ * cos - offset.f_82481_ * sin,
                    offset.f_82480_,
                    offset.f_82479_ * sin + offset.f_82481_ * cos);
        };
    }

    public static int count() {
        return FLIGHTS.size();
    }
}
