/*
 * Connects the mod's client side to Forge on the client distribution. The outer class listens on
 * the mod bus. While entity renderers are being registered, it also installs the receivers that
 * route incoming HUD, map, freeze, climb, dodge, throw and VFX data to client handlers, and the
 * sender that forwards map bytes to the server. It then registers entity, block entity, player
 * layer and particle renderers. The nested ClientInputEvents class listens on the Forge bus for
 * HUD and world rendering and for per-tick client work. That work includes sending climb input to
 * the server at the end of ticks in which f_91074_ and m_91403_ are both set.
 */
package com.evbeza.forge.client;

import com.evbeza.common.base.client.BasePlacementPreview;
import com.evbeza.common.base.client.BaseStructureRenderer;
import com.evbeza.common.block.client.PaldiumBoulderRenderer;
import com.evbeza.common.breeding.client.BreedingRenderer;
import com.evbeza.common.breeding.client.BreedingScreen;
import com.evbeza.common.client.PalCombatParticle;
import com.evbeza.common.client.PalRenderer;
import com.evbeza.common.client.PartnerWeaponParticle;
import com.evbeza.common.client.PartnerWeaponRenderer;
import com.evbeza.common.client.vfx.PalVfxClient;
import com.evbeza.common.client.vfx.PalVfxEngine;
import com.evbeza.common.client.vfx.PalVfxFlights;
import com.evbeza.common.collection.PalThrowService;
import com.evbeza.common.collection.client.PalCaptureParticle;
import com.evbeza.common.collection.client.PalSphereRenderer;
import com.evbeza.common.combat.PalCombatVfx;
import com.evbeza.common.combat.PalFreezeService;
import com.evbeza.common.combat.client.IcePrisonLayer;
import com.evbeza.common.combat.client.PalFreezeClient;
import com.evbeza.common.combat.client.PalFreezeParticle;
import com.evbeza.common.content.PalMapSync;
import com.evbeza.common.content.client.FastTravelBlockRenderer;
import com.evbeza.common.content.client.PalMapClientState;
import com.evbeza.common.content.client.PalMapMinimap;
import com.evbeza.common.content.client.PalTravelFade;
import com.evbeza.common.content.client.PalTravelParticle;
import com.evbeza.common.content.client.PalTreasureRenderer;
import com.evbeza.common.content.client.EvbezaMenuScreen;
import com.evbeza.common.hud.PalHudSnapshot;
import com.evbeza.common.hud.client.PalHudOverlay;
import com.evbeza.common.loot.client.LootBagRenderer;
import com.evbeza.common.merchant.client.MerchantRenderer;
import com.evbeza.common.player.PalDodgePose;
import com.evbeza.common.player.PalDodgeService;
import com.evbeza.common.player.PalJetragonClient;
import com.evbeza.common.player.PalThrowPose;
import com.evbeza.common.player.climb.PalClimbClient;
import com.evbeza.common.player.climb.PalClimbService;
import com.evbeza.forge.EvbezaForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the MOD bus for Dist.CLIENT only, so these loading-time handlers never run on a
 * dedicated server.
 */
@Mod.EventBusSubscriber(modid = "palforge", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EvbezaForgeClient {
    private EvbezaForgeClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The receivers and the map sender are installed inside this registration handler, so they
        // are only ever set up on the client.
        PalHudSnapshot.installClientReceiver(PalHudOverlay::accept);
        PalMapSync.installClientReceiver(PalMapClientState::accept);
        // Map bytes coming from the client side are wrapped in an EvbezaForge.MapFrame and sent to
        // the server on the control channel.
        PalMapClientState.installServerSender(bytes ->
            EvbezaForge.CONTROL_CHANNEL.sendToServer(new EvbezaForge.MapFrame(bytes)));
        // Freeze state for any player updates the ice prison layer. PalFreezeClient only receives
        // changes whose playerId equals the m_20148_ value of client.f_91074_, and a null f_91074_
        // skips that local step.
        PalFreezeService.installClientReceiver((playerId, active, ticks) -> {
            IcePrisonLayer.update(playerId, active, ticks);
            Minecraft client = Minecraft.m_91087_();
            if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(playerId)) {
                PalFreezeClient.accept(active, ticks);
            }
        });
        PalClimbService.installClientReceiver(PalClimbClient::accept);
        PalDodgeService.installClientReceiver(PalDodgePose::update);
        PalThrowService.installClientReceiver(PalThrowPose::update);
        PalCombatVfx.installClientReceiver(PalVfxClient::handle);
        // Every entry of EvbezaForge.PALS is given the same PalRenderer constructor, so a new pal
        // type added there needs no change here.
        EvbezaForge.PALS.values().forEach(type ->
            event.registerEntityRenderer(type.get(), PalRenderer::new));
        event.registerEntityRenderer(EvbezaForge.CAPTURE_SPHERE.get(), PalSphereRenderer::new);
        event.registerEntityRenderer(EvbezaForge.PARTNER_GRENADE.get(), PartnerWeaponRenderer::new);
        event.registerEntityRenderer(EvbezaForge.PARTNER_MISSILE.get(), PartnerWeaponRenderer::new);
        event.registerEntityRenderer(EvbezaForge.WANDERING_MERCHANT.get(), MerchantRenderer::new);
        event.registerEntityRenderer(EvbezaForge.TREASURE_MEDIUM.get(), PalTreasureRenderer::new);
        event.registerEntityRenderer(EvbezaForge.TREASURE_LARGE.get(), PalTreasureRenderer::new);
        event.registerBlockEntityRenderer(EvbezaForge.BASE_STRUCTURE.get(), BaseStructureRenderer::new);
        event.registerBlockEntityRenderer(EvbezaForge.LOOT_BAG_ENTITY.get(), LootBagRenderer::new);
        event.registerBlockEntityRenderer(EvbezaForge.BREEDING_ENTITY.get(), BreedingRenderer::new);
        event.registerBlockEntityRenderer(EvbezaForge.PALDIUM_BOULDER_ENTITY.get(), PaldiumBoulderRenderer::new);
        event.registerBlockEntityRenderer(EvbezaForge.FAST_TRAVEL_BLOCK_ENTITY.get(), FastTravelBlockRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin's player renderer gets its own IcePrisonLayer, and a skin whose renderer is
        // null is skipped.
        for (String skin : event.getSkins()) {
            @SuppressWarnings("unchecked")
            var renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null)
                renderer.m_115326_(new IcePrisonLayer((RenderLayerParent) renderer));
        }
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // The provider is chosen by id path. A path starting with combat.partner_ gets a
        // PartnerWeaponParticle.Provider, and any other path gets a PalCombatParticle provider.
        // Both receive the full path, prefix included.
        EvbezaForge.COMBAT_PARTICLES.forEach((id, type) -> event.registerSpriteSet(type.get(), sprites ->
            id.m_135815_().startsWith("combat.partner_") ? new PartnerWeaponParticle.Provider(sprites, id.m_135815_()) : PalCombatParticle.provider(sprites, id.m_135815_())));
        EvbezaForge.CAPTURE_PARTICLES.forEach((id, type) -> {
            // The fixed prefix is cut off unchecked, so every id here must start with capture. For
            // example, capture.burst gives the phase burst, and a path shorter than the prefix
            // would throw.
            String phase = id.m_135815_().substring("capture.".length());
            event.registerSpriteSet(type.get(), sprites -> PalCaptureParticle.provider(sprites, phase));
        });
        EvbezaForge.TRAVEL_PARTICLES.forEach((id, type) -> {
            // Same prefix stripping as for the capture particles, using travel. as the prefix.
            String phase = id.m_135815_().substring("travel.".length());
            event.registerSpriteSet(type.get(), sprites -> PalTravelParticle.provider(sprites, phase));
        });
        EvbezaForge.FREEZE_PARTICLES.forEach((id, type) -> {
            // Same prefix stripping again, using freeze. as the prefix.
            String phase = id.m_135815_().substring("freeze.".length());
            event.registerSpriteSet(type.get(), sprites -> PalFreezeParticle.provider(sprites, phase));
        });
    }

    /**
     * This nested class subscribes to the FORGE bus instead, which delivers the rendering and tick
     * events handled below.
     */
    @Mod.EventBusSubscriber(modid = "palforge", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ClientInputEvents {
        private ClientInputEvents() {}

        @SubscribeEvent
        public static void replaceNativeFood(RenderGuiOverlayEvent.Pre event) {
            // Acts only on the vanilla food bar and only while PalHudOverlay.suppressFood() is
            // true; every other overlay renders normally.
            if (!event.getOverlay().id().equals(VanillaGuiOverlay.FOOD_LEVEL.id()) || !PalHudOverlay.suppressFood()) return;
            Minecraft client = Minecraft.m_91087_();
            // With no f_91074_, or when its m_20202_ is non-null, the vanilla food bar is left to
            // draw.
            if (client.f_91074_ == null || client.f_91074_.m_20202_() != null) return;
            // Keep the food bar's row reserved so the overlays stacked above it don't shift down.
            if (client.f_91065_ instanceof ForgeGui gui) {
                // The bar is only cancelled when the gui is a ForgeGui, since rightHeight lives
                // there; otherwise it draws as usual.
                gui.rightHeight += 10;
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void renderHud(RenderGuiEvent.Post event) {
            // These are drawn after the whole vanilla GUI in this order, so the travel fade is
            // painted last, over the minimap and the HUD.
            PalMapMinimap.render(event.getGuiGraphics());
            PalHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
            PalTravelFade.render(event.getGuiGraphics());
        }

        @SubscribeEvent
        public static void renderWorld(RenderLevelStageEvent event) {
            // At AFTER_PARTICLES the VFX flight cores are drawn before the VFX engine. At
            // AFTER_ENTITIES the base placement preview is drawn. Every other stage does nothing.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                PalVfxFlights.renderCores(event.getPoseStack(), event.getCamera(), event.getPartialTick());
                PalVfxEngine.render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
                return;
            }
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
            MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
            BasePlacementPreview.render(event.getPoseStack(), buffers, event.getCamera().m_90583_(), event.getPartialTick());
            // The preview was drawn into the buffer source fetched above, and m_109911_ is called
            // on that same source before the handler returns.
            buffers.m_109911_();
        }

        @SubscribeEvent
        public static void clientTick(TickEvent.ClientTickEvent event) {
            Minecraft client = Minecraft.m_91087_();
            // The START phase only begins climb handling and then returns; everything below runs
            // in the END phase.
            if (event.phase == TickEvent.Phase.START) {
                // Runs before vanilla processes this tick.
                PalClimbClient.beginTick(client);
                return;
            }
            // Screen replacement and the jetragon, freeze and VFX ticks run even without f_91074_
            // or a connection. Only the climb input send after the check needs both.
            EvbezaMenuScreen.replaceIfNeeded(client);
            BreedingScreen.replaceIfNeeded(client);
            PalJetragonClient.tick(client);
            PalFreezeClient.tick(client);
            PalVfxEngine.tick(client);
            if (client.f_91074_ == null || client.m_91403_() == null) return;
            PalClimbClient.Input input = PalClimbClient.input(client);
            // Climb input is sent on every END tick that passes the check above, whether or not it
            // changed, carrying jump, strafe and forward from PalClimbClient.input.
            EvbezaForge.CONTROL_CHANNEL.sendToServer(new EvbezaForge.ClimbInput(input.jump(), input.strafe(), input.forward()));
        }
    }
}
