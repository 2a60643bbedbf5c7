// Stand-in for Lost Cities' City: planning helpers. The stand-in has no predefined cities.
package mcjty.lostcities.worldgen.lost;

import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.varia.ChunkCoord;

import net.minecraft.world.level.WorldGenLevel;

public final class City {
    private City() {
    }

    public record PredefinedBuilding() {
    }

    @Nullable
    public static PredefinedBuilding getPredefinedBuildingAtTopLeft(WorldGenLevel level, ChunkCoord coord) {
        return null;
    }

    /** A random for one purpose (salt) at one place, the same on every run of a seed. */
    public static Random random(long seed, long salt, int x, int z) {
        return new Random(seed ^ salt * 0x9E3779B97F4A7C15L ^ x * 341873128712L ^ z * 132897987541L);
    }
}
