// Stand-in launcher part (no game class): starts the client in the server's process for --client, ticks it, and
// renders the open screen or the HUD once, returning the text they drew.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.launch.ClientLink;
import net.minecraft.server.launch.ModMetadata;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import software.bernie.geckolib.cache.GeckoLibCache;

public final class ClientLaunch {
    private static String loader;
    private static Minecraft minecraft;
    private static AbstractContainerMenu shownMenu;

    private ClientLaunch() {}

    /**
     * Starts the client: the Minecraft instance, the hooks that hand menu input to the server side, the link
     * (ClientLink.attach), then the loader's client entry. For Forge the client @EventBusSubscriber classes are
     * registered by the Forge loader (load with client) and the mod-bus client events are fired here; for Fabric the
     * "client" entrypoints of fabric.mod.json are run. Call it after the loader's load and, as in the game, before the
     * player joins, so the receivers exist when the server greets the player; the client level and player follow
     * ClientLink.localPlayer() (joined now if already set, else on the next tick, screen or hud).
     */
    public static Minecraft start(String loaderName) throws Exception {
        if (!loaderName.equals("forge") && !loaderName.equals("fabric")) throw new IllegalArgumentException("Unknown loader " + loaderName);
        loader = loaderName;
        ServerPlayer server = ClientLink.localPlayer();
        minecraft = new Minecraft();
        if (forge()) minecraft.f_91065_ = new ForgeGui(minecraft);
        minecraft.setConnection(new ClientPacketListener(minecraft));
        if (server != null) joinLevel(server);
        installHooks();
        ClientLink.attach(task -> {
            minecraft.execute(task);
            minecraft.runAllTasks();
        }, server);

        if (forge()) {
            var modBus = FMLJavaModLoadingContext.get().getModEventBus();
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        } else {
            for (String name : ModMetadata.fabricEntrypoints("client")) {
                Class<?> type = Class.forName(name, true, ClientLaunch.class.getClassLoader());
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                if (!(constructor.newInstance() instanceof ClientModInitializer initializer))
                    throw new IllegalStateException(name + " is listed as a client entrypoint but is no ClientModInitializer");
                initializer.onInitializeClient();
                System.out.println("[fabric] initialized client " + name);
            }
        }
        reloadResources();
        System.out.println("[client] started (" + loader + ")" + (server == null ? "" : " as " + server.m_36316_().getName())
                + ", entity renderers: " + minecraft.m_91290_().renderers().size() + " of " + EntityRenderers.providers().size());
        return minecraft;
    }

    /** One client tick: the loader's start-of-tick event, queued tasks, the screen and particles, the end-of-tick event. */
    public static void tick() {
        sync();
        if (forge()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        else ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.runAllTasks();
        if (minecraft.f_91080_ != null) minecraft.f_91080_.tick();
        minecraft.particleEngine.tick();
        if (forge()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        else ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        minecraft.runAllTasks();
    }

    /** Renders the open screen once; the text it drew, in order (empty when no screen is open). */
    public static List<String> screen() {
        catchUp();
        if (minecraft.f_91080_ == null) return List.of();
        GuiGraphics.TEXT.clear();
        minecraft.setFrameTime(0.0F);
        minecraft.f_91080_.m_88315_(new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_()), -1, -1, 0.0F);
        return new ArrayList<>(GuiGraphics.TEXT);
    }

    /** Runs the HUD pass once (Forge: ForgeGui with its overlay events; Fabric: HudRenderCallback); the text drawn. */
    public static List<String> hud() {
        catchUp();
        GuiGraphics.TEXT.clear();
        if (minecraft.f_91066_.f_92062_) return List.of();
        minecraft.setFrameTime(0.0F);
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        minecraft.f_91065_.render(graphics, 0.0F);
        if (!forge()) HudRenderCallback.EVENT.invoker().onHudRender(graphics, 0.0F);
        graphics.m_280262_();
        return new ArrayList<>(GuiGraphics.TEXT);
    }

    public static Minecraft minecraft() { return minecraft; }

    public static boolean started() { return minecraft != null; }

    private static boolean forge() { return "forge".equals(loader); }

    /** A menu the server opened (or closed) since the last tick reaches the client first, with one client tick. */
    private static void catchUp() {
        if (sync()) tick();
    }

    /**
     * Mirrors the server player into the client player (a respawn makes a new server player) and follows its open
     * menu: a new menu opens the vanilla screen for it, a closed one closes the client's screen. True when the menu changed.
     */
    private static boolean sync() {
        ServerPlayer server = ClientLink.localPlayer();
        if (server == null) {
            if (minecraft.f_91074_ != null) leaveLevel();
            return false;
        }
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20148_().equals(server.m_20148_())
                || minecraft.f_91073_ == null || minecraft.f_91073_.source() != server.m_9236_()) {
            joinLevel(server);
        }
        LocalPlayer player = minecraft.f_91074_;
        player.mirror(server);
        minecraft.f_91063_.m_109153_().setup(player, false, 0.0F);
        AbstractContainerMenu open = server.f_36096_ == server.f_36095_ ? null : server.f_36096_;
        if (open == shownMenu) return false;
        shownMenu = open;
        if (open == null) {
            if (minecraft.f_91080_ != null) minecraft.m_91152_(null);
        } else if (open instanceof ChestMenu chest) {
            Component title = server.menuTitle != null ? server.menuTitle : Component.m_237115_("container.chest");
            minecraft.m_91152_(new ContainerScreen(chest, player.m_150109_(), title));
        } else if (minecraft.f_91080_ instanceof AbstractContainerScreen<?>) {
            minecraft.m_91152_(null);
        }
        return true;
    }

    private static void leaveLevel() {
        minecraft.m_91152_(null);
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        minecraft.particleEngine.setLevel(null);
        shownMenu = null;
    }

    private static void joinLevel(ServerPlayer server) {
        ClientLevel level = new ClientLevel(server.m_9236_());
        LocalPlayer player = new LocalPlayer(minecraft, level, new GameProfile(server.m_20148_(), server.m_36316_().getName()));
        player.mirror(server);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = player;
        minecraft.particleEngine.setLevel(level);
        shownMenu = null;
    }

    /** Menu input from the client's game mode goes to the server player's open menu, as the server's packet handlers do. */
    private static void installHooks() {
        ClientHooks.menuClick = (containerId, slotId, button, type) -> {
            ServerPlayer server = ClientLink.localPlayer();
            AbstractContainerMenu menu = server == null ? null : server.f_36096_;
            if (menu == null || menu.f_38840_ != containerId) return;
            menu.m_150399_(slotId, button, type, server);
            menu.m_38946_();
        };
        ClientHooks.menuButton = (containerId, buttonId) -> {
            ServerPlayer server = ClientLink.localPlayer();
            AbstractContainerMenu menu = server == null ? null : server.f_36096_;
            if (menu == null || menu.f_38840_ != containerId) return;
            if (menu.m_6366_(server, buttonId)) menu.m_38946_();
        };
        ClientHooks.closeMenu = () -> {
            ServerPlayer server = ClientLink.localPlayer();
            if (server != null && server.f_36096_ != server.f_36095_) server.m_6915_();
            shownMenu = null;
        };
    }

    /** The resource reload: renderers are built (then the loader adds layers), models and listeners reload. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void reloadResources() {
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        dispatcher.reload();
        EntityRendererProvider.Context context = dispatcher.context();
        if (forge()) {
            FMLJavaModLoadingContext.get().getModEventBus().post(
                    new EntityRenderersEvent.AddLayers(dispatcher.renderers(), dispatcher.getSkinMap(), context));
        } else {
            for (Map.Entry<EntityType<?>, EntityRenderer<?>> entry : dispatcher.renderers().entrySet()) {
                if (entry.getValue() instanceof LivingEntityRenderer<?, ?> living)
                    addFeatures((EntityType) entry.getKey(), living, context);
            }
            for (EntityRenderer<?> skin : dispatcher.getSkinMap().values()) {
                if (skin instanceof LivingEntityRenderer<?, ?> living) addFeatures(EntityType.f_20532_, living, context);
            }
        }
        GeckoLibCache.reload(minecraft.m_91098_());
        minecraft.reloadableResourceManager().reload();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addFeatures(EntityType<? extends LivingEntity> type, LivingEntityRenderer<?, ?> renderer,
            EntityRendererProvider.Context context) {
        LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper helper = new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
            @Override
            public <T extends LivingEntity> void register(RenderLayer<T, ? extends EntityModel<T>> layer) {
                ((LivingEntityRenderer) renderer).m_115326_((RenderLayer) layer);
            }
        };
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(type, renderer, helper, context);
    }
}
