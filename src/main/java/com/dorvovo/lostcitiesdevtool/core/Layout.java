/*
 * Computes once, from Catalogue's rows, a fixed chunk position and size for every workshop plot.
 * plotAt answers which plot holds a block column by a linear search of that list;
 * CommandSupport.plotUnder reaches it that way.
 */
package com.dorvovo.lostcitiesdevtool.core;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Where each plot lies in the workshop level, in chunks. The front desk is chunk 0 0 and part
 * plots follow it east along z = 0. Building and multibuilding plots form a grid from z = 2: the
 * column holds one width and the line one height, so multibuilding/3x2/0 sits in the third
 * column and second line. One chunk of void lies between any two plots.
 */
public final class Layout {

    /** Chunks left empty between plots. */
    private static final int GAP = 1;
    /** The front desk holds settings and no building; it has no row. */
    private static final String DESK = "desk";

    /** A plot of {@code width} by {@code height} chunks from chunk {@code cx cz}; row null for the front desk. */
    public record Plot(String id, @Nullable String row, int cx, int cz, int width, int height) {
        public int blockMinX() {
            // A chunk is 16 blocks wide, so chunk 3 starts at block 48.
            return cx * 16;
        }

        public int blockMinZ() {
            return cz * 16;
        }
    }

    /** The front desk first, then one plot per row, in catalogue order. */
    private static final List<Plot> PLOTS = build();

    private Layout() {}

    public static List<Plot> plots() {
        return PLOTS;
    }

    /** The plot whose footprint holds this block column, or null in the gaps. */
    @Nullable
    public static Plot plotAt(int blockX, int blockZ) {
        // Floor division, so block -1 is in chunk -1, not 0.
        int cx = Math.floorDiv(blockX, 16);
        int cz = Math.floorDiv(blockZ, 16);
        for (Plot p : PLOTS) {
            // The bounds are half-open: a plot of width 2 at cx 5 covers chunks 5 and 6, and a gap
            // chunk matches no plot.
            if (cx >= p.cx() && cx < p.cx() + p.width() && cz >= p.cz() && cz < p.cz() + p.height()) return p;
        }
        return null;
    }

    /** Where column or line {@code n} (from 1) starts: the widths before it plus a gap after each. */
    private static int start(int n) {
        // The widths before column n are 1 to n-1, which sum to (n-1)n/2. Example: n = 3 gives 3 +
        // 2 = 5, since column 1 is chunk 0 and column 2 is chunks 2-3.
        return (n - 1) * n / 2 + (n - 1) * GAP;
    }

    private static List<Plot> build() {
        List<Plot> plots = new ArrayList<>();
        plots.add(new Plot(DESK, null, 0, 0, 1, 1));
        // Part plots start at chunk 2, after the desk and one gap.
        int lane = 1 + GAP;
        for (Catalogue.Row r : Catalogue.rows()) {
            String id = r.id() + "/0";
            if (r.id().startsWith("part/")) {
                plots.add(new Plot(id, r.id(), lane, 0, r.width(), r.height()));
                lane += r.width() + GAP;
            } else {
                plots.add(new Plot(id, r.id(), start(r.width()), 1 + GAP + start(r.height()), r.width(), r.height()));
            }
        }
        return List.copyOf(plots);
    }
}
