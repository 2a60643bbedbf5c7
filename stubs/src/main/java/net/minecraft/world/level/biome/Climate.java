// Stand-in for Minecraft 1.20.1's Climate: only the Sampler type, which nothing here reads.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }
}
