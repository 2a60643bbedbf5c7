/*
 * Keeps each plot's settings as one pretty-printed JSON file under the world folder. `fileOf` is
 * the only mapping from plot id to path, so `exists`, `load` and `save` always agree on the file.
 * `save` writes a copy with "row" added, so a later `load` returns that field along with the
 * settings.
 */
package com.dorvovo.lostcitiesdevtool.workshop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvovo.lostcitiesdevtool.core.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/**
 * Each plot's settings, one JSON object a plot in the world's {@code plots} folder. Slashes in
 * a plot id become underscores: building/1x1/0 is kept in {@code plots/building_1x1_0.json}.
 */
public final class SettingsStore {

    private SettingsStore() {}

    private static Path fileOf(MinecraftServer server, String plotId) {
        // Because '/' becomes '_', ids that differ only there, such as a/b_c and a_b/c, share one
        // file.
        return Folders.world(server).resolve("plots").resolve(plotId.replace('/', '_') + ".json");
    }

    public static boolean exists(MinecraftServer server, String plotId) {
        return Files.isRegularFile(fileOf(server, plotId));
    }

    /** The plot's settings, empty where none were saved. A file that is not a JSON object throws. */
    public static JsonObject load(MinecraftServer server, String plotId) throws IOException {
        Path file = fileOf(server, plotId);
        // A plot never saved loads as an empty object rather than an error, so callers can treat
        // new plots like saved ones.
        if (!Files.isRegularFile(file)) return new JsonObject();
        try {
            // Parse errors and non-object JSON (an array or a bare value) both throw runtime
            // exceptions, and both become an IOException naming the file.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException(file + " is not a JSON object: " + e.getMessage());
        }
    }

    /** Write the settings, with the plot's row beside them so the file says what it is for. */
    public static void save(MinecraftServer server, String plotId, @Nullable String row, JsonObject settings)
            throws IOException {
        Path file = fileOf(server, plotId);
        // Copied so that adding "row" leaves the caller's object untouched.
        JsonObject out = settings.deepCopy();
        if (row != null) out.addProperty("row", row);
        // The plots folder is made on the first save.
        Files.createDirectories(file.getParent());
        Files.writeString(file, Json.PRETTY.toJson(out) + "\n", StandardCharsets.UTF_8);
    }
}
