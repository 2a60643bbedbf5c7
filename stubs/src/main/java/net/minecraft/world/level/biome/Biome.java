// Stand-in for Minecraft 1.20.1's Biome: a value in the biome registry (minecraft:plains only).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biome {
    public static final ResourceKey<Registry<Biome>> REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome"));
    public static final ResourceLocation PLAINS = new ResourceLocation("minecraft", "plains");
}
