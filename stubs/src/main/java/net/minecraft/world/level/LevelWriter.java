// Stand-in for Minecraft 1.20.1's LevelWriter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** Flag 16 leaves the neighbours' shapes alone; returns whether the block changed. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
}
