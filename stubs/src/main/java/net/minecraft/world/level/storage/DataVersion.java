// Stand-in for Minecraft 1.20.1's DataVersion: the save format number.
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    public int m_193006_() {
        return version;
    }
}
