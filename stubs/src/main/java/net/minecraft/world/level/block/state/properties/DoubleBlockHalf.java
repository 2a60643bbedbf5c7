// Stand-in for Minecraft 1.20.1's DoubleBlockHalf block state values.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
