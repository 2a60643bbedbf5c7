/*
 * Builds once, at class load, the fixed list of 101 rows that Layout turns into plots: one
 * building row, 99 multibuilding footprints and one part row.
 */
package com.dorvovo.lostcitiesdevtool.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the workshop: one kind of asset and footprint each. Width runs east (x) and
 * height south (z), both in chunks.
 */
public final class Catalogue {

    public record Row(String id, int width, int height) {}

    /** Buildings 1x1, then every multibuilding from 1x2 to 10x10, then parts 1x1. */
    private static final List<Row> ROWS = build();

    private Catalogue() {}

    public static List<Row> rows() {
        return ROWS;
    }

    private static List<Row> build() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("building/1x1", 1, 1));
        // A 1x1 multibuilding is a building, so that footprint has no multibuilding row.
        for (int w = 1; w <= 10; w++) {
            for (int h = 1; h <= 10; h++) {
                // Example: w = 3, h = 2 adds multibuilding/3x2 with width 3 and height 2; the w =
                // 1, h = 1 pass adds nothing.
                if (w > 1 || h > 1) rows.add(new Row("multibuilding/" + w + "x" + h, w, h));
            }
        }
        rows.add(new Row("part/1x1", 1, 1));
        // The copy is unmodifiable, so rows() can hand out the shared list.
        return List.copyOf(rows);
    }
}
