/*
 * Empties a plot to air from y -63 up to a given top, over the same 16-blocks-a-chunk footprint
 * Boundaries scans. It counts only what it actually replaced. Blocks are set with FLAGS and
 * neighbour shape updates are skipped, so nearby blocks keep their shapes.
 */
package com.dorvovo.lostcitiesdevtool.workshop;

import com.dorvovo.lostcitiesdevtool.core.Layout;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Emptying a plot. */
public final class PlotVolume {

    /** 2 (send to clients) + 16 (no neighbour shape updates), as BlockVolume places. */
    private static final int FLAGS = 18;

    private PlotVolume() {}

    /** Set every block of the plot from y = -63 up to, not including, {@code top} to air. Returns how many were not air. */
    public static int clear(ServerLevel level, Layout.Plot plot, int top) {
        int cleared = 0;
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // A top at or below -63 runs no layer and returns 0.
        for (int y = -63; y < top; y++) {
            for (int z = plot.blockMinZ(); z < plot.blockMinZ() + plot.height() * 16; z++) {
                for (int x = plot.blockMinX(); x < plot.blockMinX() + plot.width() * 16; x++) {
                    BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                    // States this check passes over are neither replaced nor counted, so the
                    // result is only the blocks actually changed.
                    if (state.m_60795_()) continue;
                    // A container's contents are cleared first so removing it drops nothing.
                    if (state.m_155947_()) Clearable.m_18908_(level.m_7702_(pos));
                    level.m_7731_(pos, air, FLAGS);
                    cleared++;
                }
            }
        }
        return cleared;
    }
}
