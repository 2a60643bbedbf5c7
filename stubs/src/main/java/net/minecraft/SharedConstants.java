// Stand-in for Minecraft 1.20.1's SharedConstants: the current version (1.20.1, data version 3465).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private static final DataVersion DATA_VERSION = new DataVersion(3465);

    private SharedConstants() {
    }

    public static WorldVersion m_183709_() {
        return () -> DATA_VERSION;
    }
}
