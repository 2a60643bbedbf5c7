/*
 * Works out how far up a plot reaches. `highestIn` scans the plot's columns for the tallest block
 * above BASE_Y. `topOf` takes the height the plot's settings call for, raises it to clear what
 * already stands there, and caps it at the level's build height. A plot's footprint is width by
 * height chunks of 16 blocks from its block minimum.
 */
package com.dorvovo.lostcitiesdevtool.workshop;

import com.google.gson.JsonObject;
import com.dorvovo.lostcitiesdevtool.core.Json;
import com.dorvovo.lostcitiesdevtool.core.Layout;
import com.dorvovo.lostcitiesdevtool.core.Settings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** How high a plot reaches: by what stands on it, and by what its settings say it holds. */
public final class Boundaries {

    /** A plot's first layer. */
    private static final int BASE_Y = -63;
    private static final int LEVEL_HEIGHT = 6;

    private Boundaries() {}

    /** The highest non-air y over the plot's footprint, from BASE_Y up; BASE_Y - 1 when it is empty. */
    public static int highestIn(ServerLevel level, Layout.Plot plot) {
        // Starting just below BASE_Y makes the loop's y > best bound stop each column at BASE_Y,
        // so an empty plot returns -64.
        int best = BASE_Y - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = level.m_151558_();
        for (int x = plot.blockMinX(); x < plot.blockMinX() + plot.width() * 16; x++) {
            for (int z = plot.blockMinZ(); z < plot.blockMinZ() + plot.height() * 16; z++) {
                // Each column is read from the top down, and only above the highest block so far.
                for (int y = top - 1; y > best; y--) {
                    if (!level.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) {
                        best = y;
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The first y above the plot (exclusive). A building row's top is BASE_Y plus six blocks for
     * each of cellars + floors + 1 levels, a part row's BASE_Y plus its height. It is never below
     * one above the highest block standing there, nor above the level's build height.
     */
    public static int topOf(ServerLevel level, Layout.Plot plot, JsonObject settings) {
        int top = BASE_Y;
        if (Settings.field(plot.row(), "floors") != null && settings.has("floors")) {
            // With cellars 1 and floors 2 there are four levels, giving -63 + 24 = -39. A missing
            // cellars counts as 0.
            top += (Json.intOf(settings, "cellars", 0) + Json.intOf(settings, "floors", 0) + 1) * LEVEL_HEIGHT;
        } else if (Settings.field(plot.row(), "height") != null) {
            // A part row with no height in its settings stays at BASE_Y until the clamp below
            // raises it.
            top += Json.intOf(settings, "height", 0);
        }
        // Blocks standing higher win: a block at y 10 makes the top at least 11, whatever the
        // settings say.
        return Math.min(level.m_151558_(), Math.max(top, highestIn(level, plot) + 1));
    }
}
