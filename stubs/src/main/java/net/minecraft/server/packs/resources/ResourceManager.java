// Stand-in for Minecraft's ResourceManager (looks files up on the classpath under data/ or assets/).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);

    /** openAsReader: a missing file is an error */ default java.io.BufferedReader m_215597_(ResourceLocation id) throws java.io.IOException { return m_213713_(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).openAsReader(); }

    /** Resources read from the classpath: <root>/<namespace>/<path>. */
    final class ClasspathResources implements ResourceManager {
        private final String root;

        public ClasspathResources(String root) {
            this.root = root;
        }

        @Override
        public Optional<Resource> m_213713_(ResourceLocation id) {
            // One classpath root where the first match wins; Minecraft stacks packs, with later
            // ones on top.
            String name = this.root + "/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            URL url = loader.getResource(name);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource("classpath", url::openStream));
        }
    }
}
