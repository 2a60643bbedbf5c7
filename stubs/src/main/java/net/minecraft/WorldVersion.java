// Stand-in for Minecraft 1.20.1's WorldVersion: the running game's version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion m_183476_();
}
