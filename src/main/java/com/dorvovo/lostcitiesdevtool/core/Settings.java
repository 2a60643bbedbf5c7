/*
 * Maps a plot's catalogue row and a settings key to the JSON type that key must have, choosing by
 * the row's prefix; anything unrecognised gives null.
 */
package com.dorvovo.lostcitiesdevtool.core;

import javax.annotation.Nullable;

/**
 * The settings a plot of each row holds, as keys of its settings file. Buildings and
 * multibuildings: name, floors and cellars. Parts: name and height.
 */
public final class Settings {

    private Settings() {}

    /** The JSON type of the setting {@code name} on a plot of {@code row}, "string" or "int"; null where the row has none. */
    @Nullable
    public static String field(@Nullable String row, String name) {
        // The front desk has a null row, so every key on it gives null. Example: ("part/1x1",
        // "floors") also gives null, since parts take height instead.
        if (row == null) return null;
        if (row.startsWith("building/") || row.startsWith("multibuilding/")) {
            return switch (name) {
                case "name" -> "string";
                case "floors", "cellars" -> "int";
                default -> null;
            };
        }
        if (row.startsWith("part/")) {
            return switch (name) {
                case "name" -> "string";
                case "height" -> "int";
                default -> null;
            };
        }
        return null;
    }
}
