// Stand-in for Minecraft 1.20.1's IronBarsBlock: iron bars and glass panes.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(MapColor color) {
        super(color);
    }
}
