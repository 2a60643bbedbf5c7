/*
 * Wraps a DevServer for tests. The static helpers write files under the test folder before
 * `start`; once started, `run` and `json` drive console commands and read what they printed. Being
 * AutoCloseable, it stops the host at the end of a try-with-resources block. Starting again on the
 * same folder checks what a world keeps across a restart.
 */
package com.dorvovo.lostcitiesdevtool;

import com.dorvovo.devhost.DevServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * The stand-in server started in this JVM on a test's folder: the game folder is {@code dir},
 * the world {@code dir/world}. Files written with {@link #write} before the start (a data pack
 * under {@code world/datapacks/}, the config) are read by it.
 */
public final class TestServer implements AutoCloseable {
    public final Path dir;
    public final DevServer host;

    private TestServer(Path dir, DevServer host) {
        this.dir = dir;
        this.host = host;
    }

    public static TestServer start(Path dir, long seed) {
        // The seed is passed through so a restart on the same folder generates the same world.
        return new TestServer(dir, DevServer.start(dir, dir.resolve("world"), seed));
    }

    /** Writes a file under {@code dir}, making its folders. */
    public static Path write(Path dir, String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /** Writes a Lost Cities asset into the test data pack: kind is e.g. "buildings". */
    public static Path asset(Path dir, String namespace, String kind, String name, String json) throws IOException {
        // Every asset goes into one data pack named "test", under the given namespace and kind
        // folder.
        return write(dir, "world/datapacks/test/data/" + namespace + "/lostcities/" + kind + "/" + name, json);
    }

    /** Runs a console line; what it said is in {@link #output()}. */
    public int run(String line) {
        // Output is cleared first so `output()` holds only this command's lines.
        host.clearOutput();
        return host.run(line);
    }

    public List<String> output() {
        return host.output();
    }

    /** Runs {@code lcdev json <command>} and returns its reply. */
    public JsonObject json(String command) {
        run("lcdev json " + command);
        List<String> out = output();
        // Only the last printed line is parsed as the reply; earlier lines are ignored. A command
        // that printed nothing makes get(-1) throw.
        return JsonParser.parseString(out.get(out.size() - 1)).getAsJsonObject();
    }

    /** The level of a dimension, as "lostcities_devtool:workshop". */
    public ServerLevel level(String dimension) {
        return host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension)));
    }

    @Override
    public void close() {
        host.stop();
    }
}
