// Stand-in for Minecraft's HolderLookup (a HolderGetter that can list its entries).
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
