// Stand-in for Minecraft 1.20.1's DefaultedRegistry: unknown ids give the default value.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
