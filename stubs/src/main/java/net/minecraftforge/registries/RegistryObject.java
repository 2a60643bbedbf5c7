// Stand-in for Forge's RegistryObject: a registered value, made on first get().
package net.minecraftforge.registries;

import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private final Supplier<? extends T> factory;
    private T value;

    public RegistryObject(Supplier<? extends T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized T get() {
        // Forge's get instead throws until the registry fills the entry.
        if (value == null) value = factory.get();
        return value;
    }
}
