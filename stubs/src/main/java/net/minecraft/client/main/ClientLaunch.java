// Stand-in launcher part (no game class): starts the client in the server's process for --client, ticks it, and
// renders the open screen or the HUD once, returning the text they drew.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.ClientHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.joml.Matrix4f;
import software.bernie.geckolib.cache.GeckoLibCache;

public final class ClientLaunch {
    private static String loader;
    private static Minecraft minecraft;
    private static AbstractContainerMenu shownMenu;
    /** The block-entity renderers built from the registered providers at the last resource reload. */
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = Map.of();
    /** How far from the camera the render pass draws block entities and entities (blocks). */
    private static final double RENDER_DISTANCE = 64.0;
    private static int renderTick;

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

    /** One client tick: the loader's start-of-tick event, queued tasks, the pick, the screen and particles, the end-of-tick event. */
    public static void tick() {
        sync();
        if (forge()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        else ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.runAllTasks();
        minecraft.f_91063_.pick(1.0F);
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

    /**
     * The client half of a right click with an item (MultiPlayerGameMode.useItem): the held item's use on the client
     * level and player, before the server runs its own. The stand-in's client player shares the server player's
     * inventory, so the stack the client use returns is not put back in the hand (the server's use does that).
     */
    public static InteractionResult useItem(InteractionHand hand) {
        catchUp();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || player.m_5833_()) return InteractionResult.PASS;
        var stack = player.m_21120_(hand);
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResult result = stack.m_41720_().m_7203_(minecraft.f_91073_, player, hand).getResult();
        minecraft.runAllTasks();
        return result;
    }

    /**
     * The world pass once, plainly: every block entity and entity (but the local player) within RENDER_DISTANCE of
     * the camera through the renderer the loader registered for its type, posed relative to the camera, then the
     * live particles, then the loader's world stages (Forge AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES;
     * Fabric AFTER_ENTITIES, AFTER_TRANSLUCENT). One line per thing drawn: its id, position, renderer and the vertices
     * it wrote; a failing renderer gives an "error" line and the pass goes on.
     */
    public static List<String> render() {
        catchUp();
        List<String> lines = new ArrayList<>();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level == null || player == null) return lines;
        float partialTick = 0.0F;
        minecraft.setFrameTime(partialTick);
        Camera camera = minecraft.f_91063_.m_109153_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack poseStack = new PoseStack();
        Entity.clientView = seen -> seen == level.source() ? level : seen;
        try {
            drawEntities(lines, level, player, camera.m_90583_(), partialTick, buffers, poseStack);
            drawBlockEntities(lines, level, camera.m_90583_(), partialTick, buffers, poseStack);
            drawParticles(lines, camera, partialTick);
            renderTick++;
            Matrix4f projection = new Matrix4f();
            // Only these stages fire here. Forge also fires sky, block-layer, translucent and
            // weather stages, and Fabric fires start, setup, before-entities, debug, last and end,
            // so listeners on those never run in this pass.
            if (forge()) {
                for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                        RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_PARTICLES)) {
                    draw(lines, "stage " + stage, null, buffers, () -> MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage,
                            minecraft.f_91060_, poseStack, projection, renderTick, partialTick, camera)));
                }
            } else {
                WorldRenderContext context = new WorldRenderContext.Simple(minecraft.f_91060_, poseStack, partialTick, camera,
                        minecraft.f_91063_, level, buffers);
                draw(lines, "stage AFTER_ENTITIES", null, buffers, () -> WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context));
                draw(lines, "stage AFTER_TRANSLUCENT", null, buffers, () -> WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(context));
            }
        } finally {
            Entity.clientView = null;
            buffers.m_109911_();
        }
        return lines;
    }

    private static void drawEntities(List<String> lines, ClientLevel level, LocalPlayer player, Vec3 eye, float partialTick,
            MultiBufferSource.BufferSource buffers, PoseStack poseStack) {
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.m_20148_().equals(player.m_20148_()) || entity.m_213877_()) continue;
            // Only the distance decides here; the game also culls entities against the view
            // frustum.
            if (entity.m_20182_().m_82554_(eye) > RENDER_DISTANCE) continue;
            EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(entity);
            String what = "entity " + BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()) + " " + entity.m_20148_();
            if (renderer == null) {
                lines.add(what + ": no renderer");
                continue;
            }
            // Current position and yaw are passed here. The game interpolates from the previous
            // tick by partialTick, so at a partialTick of 0 it would use the old values.
            draw(lines, what, renderer, buffers, () -> dispatcher.m_114384_(entity, entity.m_20185_() - eye.f_82479_,
                    entity.m_20186_() - eye.f_82480_, entity.m_20189_() - eye.f_82481_, entity.m_146908_(), partialTick,
                    poseStack, buffers, dispatcher.m_114394_(entity, partialTick)));
        }
    }

    /** Block entities whose renderer wrote nothing are summed up per type in one line. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void drawBlockEntities(List<String> lines, ClientLevel level, Vec3 eye, float partialTick,
            MultiBufferSource.BufferSource buffers, PoseStack poseStack) {
        Map<String, Integer> empty = new java.util.TreeMap<>();
        for (BlockEntity blockEntity : new ArrayList<>(level.blockEntities())) {
            BlockEntityRenderer renderer = blockEntityRenderers.get(blockEntity.getType());
            if (renderer == null) continue;
            BlockPos pos = blockEntity.m_58899_();
            // Here shouldRenderOffScreen skips the distance check. In the game it only skips
            // frustum culling, and the distance goes through the renderer's shouldRender.
            if (!renderer.m_5932_(blockEntity) && Vec3.m_82512_(pos).m_82554_(eye) > Math.min(RENDER_DISTANCE, renderer.m_142163_())) continue;
            String type = BuiltInRegistries.f_257049_.m_7981_(blockEntity.getType()) + ": " + renderer.getClass().getSimpleName();
            List<String> drawn = new ArrayList<>();
            draw(drawn, "block entity " + BuiltInRegistries.f_257049_.m_7981_(blockEntity.getType()) + " at "
                    + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_(), renderer, buffers, () -> {
                poseStack.m_85836_();
                poseStack.m_85837_(pos.m_123341_() - eye.f_82479_, pos.m_123342_() - eye.f_82480_, pos.m_123343_() - eye.f_82481_);
                renderer.m_6922_(blockEntity, partialTick, poseStack, buffers, LevelRenderer.m_109541_(level, pos), OverlayTexture.f_118083_);
                poseStack.m_85849_();
            });
            if (drawn.get(0).endsWith(", 0 vertices")) empty.merge(type, 1, Integer::sum);
            else lines.addAll(drawn);
        }
        empty.forEach((type, count) -> lines.add("block entities " + type + ", " + count + " more drew nothing"));
    }

    /** The live particles: one line with how many were drawn and the vertices they wrote, or the error. */
    private static void drawParticles(List<String> lines, Camera camera, float partialTick) {
        VertexConsumer.Counting sink = new VertexConsumer.Counting();
        try {
            int drawn = minecraft.particleEngine.render(sink, camera, partialTick);
            lines.add("particles " + drawn + " drawn, " + sink.vertices + " vertices");
        } catch (RuntimeException e) {
            lines.add("particles error: " + e);
            if (Boolean.getBoolean("palforge.trace")) e.printStackTrace(System.out);
        }
    }

    /** Runs one renderer call; a line with what it drew (vertices written to the buffers or drawn through the Tesselator), or the error it threw. */
    private static void draw(List<String> lines, String what, Object renderer, MultiBufferSource.BufferSource buffers, Runnable call) {
        buffers.m_109911_();
        GuiGraphics.TEXT.clear();
        int uploaded = BufferUploader.vertices;
        try {
            call.run();
            lines.add(what + (renderer == null ? "" : ": " + renderer.getClass().getSimpleName()) + ", "
                    + (buffers.pendingVertices() + BufferUploader.vertices - uploaded) + " vertices" + (GuiGraphics.TEXT.isEmpty() ? "" : ", text " + GuiGraphics.TEXT));
        } catch (RuntimeException | LinkageError e) {
            lines.add(what + (renderer == null ? "" : ": " + renderer.getClass().getSimpleName()) + " error: " + e);
            if (Boolean.getBoolean("palforge.trace")) e.printStackTrace(System.out);
        }
        buffers.m_109911_();
    }

    public static Minecraft minecraft() { return minecraft; }

    public static boolean started() { return minecraft != null; }

    private static boolean forge() { return "forge".equals(loader); }

    /** Run on the client when the server closes the player's menu: the close reaches it in order with the packets sent after it. */
    public static void menuSync() {
        if (minecraft != null) catchUp();
    }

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
        blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(dispatcher, minecraft.f_91062_));
        GeckoLibCache.reload(minecraft.m_91098_());
        minecraft.particleEngine.reload(minecraft.m_91098_(), minecraft.m_91097_());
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
