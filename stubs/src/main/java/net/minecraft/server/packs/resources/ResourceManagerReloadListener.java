// Stand-in for Minecraft's ResourceManagerReloadListener (told when the resources are reloaded).
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
