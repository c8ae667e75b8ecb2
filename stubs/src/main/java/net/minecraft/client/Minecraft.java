// Stand-in for Minecraft's Minecraft (the client: one instance with its player, level, screen, options and render helpers; nothing is drawn).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public MultiPlayerGameMode f_91072_;
    public Gui f_91065_;
    private final Window window = new Window(1L, 1920, 1080, 3.0D);
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager(this.resourceManager);
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private float frameTime;
    private boolean paused;

    public Minecraft() {
        instance = this;
        this.f_91072_ = new MultiPlayerGameMode(this);
        this.f_91065_ = new Gui(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** setScreen: the old screen is removed, the new one is initialised at the window's GUI size. */
    public void m_91152_(Screen screen) {
        if (this.f_91080_ != null && this.f_91080_ != screen) this.f_91080_.m_7861_();
        // A null screen is kept as is; Minecraft substitutes a title screen when no level is
        // loaded.
        this.f_91080_ = screen;
        if (screen != null) screen.init(this, this.window.m_85445_(), this.window.m_85446_());
    }

    /** getWindow */
    public Window m_91268_() { return this.window; }

    /** getTextureManager */
    public TextureManager m_91097_() { return this.textureManager; }

    /** getResourceManager */
    public ResourceManager m_91098_() { return this.resourceManager; }

    public ReloadableResourceManager reloadableResourceManager() { return this.resourceManager; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return this.renderBuffers; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return this.entityRenderDispatcher; }

    /** getConnection: null while not connected */
    public ClientPacketListener m_91403_() { return this.connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** getCameraEntity */
    public Entity m_91288_() { return this.cameraEntity != null ? this.cameraEntity : this.f_91074_; }

    /** shouldEntityAppearGlowing */
    public boolean m_91314_(Entity entity) { return this.glowing.contains(entity.m_20148_()); }

    /** Entities shown with an outline (the stand-in keeps no glowing flag on entities). */
    public final java.util.Set<java.util.UUID> glowing = new java.util.HashSet<>();

    /** getFrameTime: the partial tick of the frame being drawn */
    public float m_91296_() { return this.frameTime; }

    public void setFrameTime(float partialTick) { this.frameTime = partialTick; }

    /** isPaused */
    public boolean m_91104_() { return this.paused; }

    /** execute: queued and run at the next runAllTasks (the client thread is the caller's thread). */
    public void execute(Runnable task) { this.tasks.add(task); }

    /**
     * Tasks run only here, since execute always queues; Minecraft runs one at once when called on
     * the client thread.
     */
    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) task.run();
    }
}
