// Stand-in for Minecraft 1.20.1's StructureVoidBlock: marks a cell a structure leaves as it is.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class StructureVoidBlock extends Block {
    public StructureVoidBlock() {
        super(MapColor.NONE, false);
    }
}
