// Stand-in for Lost Cities' ChunkCoord: a chunk of a dimension.
package mcjty.lostcities.varia;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkCoord(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
    public ChunkCoord west() {
        return new ChunkCoord(dimension, chunkX - 1, chunkZ);
    }

    public ChunkCoord east() {
        return new ChunkCoord(dimension, chunkX + 1, chunkZ);
    }

    public ChunkCoord north() {
        return new ChunkCoord(dimension, chunkX, chunkZ - 1);
    }

    public ChunkCoord south() {
        return new ChunkCoord(dimension, chunkX, chunkZ + 1);
    }
}
