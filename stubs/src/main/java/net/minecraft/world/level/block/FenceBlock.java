// Stand-in for Minecraft 1.20.1's FenceBlock: a fence.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(MapColor color) {
        super(color);
    }
}
