// Stand-in for Minecraft's MinecraftServer (plain: levels, player list, tick counter, task queue, world folder).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements Executor {
    private final Path worldRoot;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ResourceManager resourceManager = new ResourceManager.ClasspathResources("data");
    private final Thread serverThread;
    private final long worldSeed;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldRoot) {
        this.worldRoot = worldRoot.toAbsolutePath().normalize();
        this.serverThread = Thread.currentThread();
        this.worldSeed = this.worldRoot.toString().hashCode();
        this.playerList = new PlayerList(this);
        this.levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public long getWorldSeed() {
        return this.worldSeed;
    }

    public int m_129921_() {
        return this.tickCount;
    }

    public PlayerList m_6846_() {
        return this.playerList;
    }

    public Iterable<ServerLevel> m_129785_() {
        return this.levels.values();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    public ServerLevel m_129783_() {
        return this.levels.get(Level.f_46428_);
    }

    public Path m_129843_(LevelResource resource) {
        return this.worldRoot.resolve(resource.getId()).normalize();
    }

    public ResourceManager m_177941_() {
        return this.resourceManager;
    }

    /**
     * Always true, where the game checks that the caller runs on the server thread; serverThread
     * is kept but never compared.
     */
    public boolean m_18695_() {
        return true;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this.tasks) {
            this.tasks.add(task);
        }
    }

    /** Runs the queued tasks now. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (this.tasks) {
                task = this.tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One server tick: counter, queued tasks, every level's tick. */
    public void tick() {
        this.tickCount++;
        this.runAllTasks();
        for (ServerLevel level : this.levels.values()) level.tick();
    }

    /** Saves players and every level's saved data; true when all of it was written. */
    public boolean m_129885_(boolean suppressLog, boolean flush, boolean force) {
        this.playerList.m_11302_();
        for (ServerLevel level : this.levels.values()) level.save(flush);
        return true;
    }

    public void halt(boolean waitForShutdown) {
        this.running = false;
    }
}
