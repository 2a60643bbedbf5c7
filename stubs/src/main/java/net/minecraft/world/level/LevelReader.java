// Stand-in for Minecraft 1.20.1's LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelReader extends BlockGetter {
    RegistryAccess m_9598_();

    boolean m_5776_();

    ChunkAccess m_6325_(int chunkX, int chunkZ);

    default <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        return m_9598_().<T>m_175515_(key).m_255303_();
    }
}
