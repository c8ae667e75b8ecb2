// Stand-in for Minecraft's ReloadableResourceManager (client resources from assets/ on the classpath, with reload listeners).
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final ResourceManager resources = new ResourceManager.ClasspathResources("assets");
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) { return this.resources.m_213713_(id); }

    /** registerReloadListener */
    public void m_7217_(ResourceManagerReloadListener listener) { this.listeners.add(listener); }

    /** Tells every listener that the resources were reloaded. */
    public void reload() {
        // Listeners run one after another on the calling thread, not in Minecraft's staged reload.
        for (ResourceManagerReloadListener listener : new ArrayList<>(this.listeners)) listener.onResourceManagerReload(this);
    }
}
