// Stand-in for Forge's NetworkRegistry (creates the named channels; one channel per name).
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                              Predicate<String> clientAcceptedVersions,
                                                              Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("NetworkDirection channel " + name + " already registered.");
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }
}
