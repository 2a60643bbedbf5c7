/*
 * Holds four boolean switches in static fields, which load fills from a config file that may use
 * JSON5 comments and trailing commas. The rest of the mod reads them through the getters.
 */
package com.dorvovo.lostcitiesdevtool.platform;

import com.dorvovo.lostcitiesdevtool.core.Json;
import com.dorvovo.lostcitiesdevtool.core.Json5Text;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The mod's switches, read from {@code config/lostcities_devtool.json} when the mod is built.
 * Each is on unless the file sets it to false; a missing or unreadable file leaves them all on.
 */
public final class Config {

    /**
     * volatile, so values written by load on one thread are seen by readers on others.
     */
    private static volatile boolean variants = true;
    private static volatile boolean fixNeighbourLeak = true;
    private static volatile boolean validateOnLoad = true;
    private static volatile boolean acceptJson5Extension = true;

    private Config() {}

    /** Turned and skinned buildings, connections and city style selection. */
    public static boolean variants() {
        return variants;
    }

    /** Keeps a building's neighbour from reading a variant's bounds. */
    public static boolean fixNeighbourLeak() {
        return fixNeighbourLeak;
    }

    /** Cross-check the Lost Cities asset files on every load. */
    public static boolean validateOnLoad() {
        return validateOnLoad;
    }

    /** Read {@code .json5} asset files too. */
    public static boolean acceptJson5Extension() {
        return acceptJson5Extension;
    }

    static void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("lostcities_devtool.json");
        JsonObject o = new JsonObject();
        // A missing file is not an error: o stays empty and every switch takes its default without
        // a log line.
        if (Files.isRegularFile(file)) {
            try {
                // The text goes through Json5Text first; a top-level value that is not an object
                // throws and is handled like a parse error.
                o = JsonParser.parseString(Json5Text.sanitise(Files.readString(file, StandardCharsets.UTF_8)))
                        .getAsJsonObject();
            } catch (Exception e) {
                LostCitiesDevTool.LOGGER.warn("{} could not be read, so every switch is on: {}", file, e.toString());
            }
        }
        // A key present with a non-boolean value, such as "false" in quotes, reads as true.
        variants = Json.bool(o, "variants", true);
        fixNeighbourLeak = Json.bool(o, "fixNeighbourLeak", true);
        validateOnLoad = Json.bool(o, "validateOnLoad", true);
        acceptJson5Extension = Json.bool(o, "acceptJson5Extension", true);
    }
}
