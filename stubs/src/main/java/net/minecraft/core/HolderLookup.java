// Stand-in for Minecraft 1.20.1's HolderLookup: a registry seen as a HolderGetter.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
    }
}
