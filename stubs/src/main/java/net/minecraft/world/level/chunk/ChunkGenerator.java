// Stand-in for Minecraft 1.20.1's ChunkGenerator: only its biome source (blocks come from Lost Cities).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

/**
 * Concrete here, whereas Minecraft's ChunkGenerator is abstract.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }
}
