// Stand-in host's server start (what Forge's loader and Minecraft's server do at start, much
// reduced): opens the world, loads the data, constructs the mod and registers its event
// subscribers, runs the reload listeners and posts the start events. Used by Launcher and tests.
package com.dorvovo.devhost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DevServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DevServer.class);
    private final MinecraftServer server;
    private final int listenersBefore;

    private DevServer(MinecraftServer server, int listenersBefore) {
        this.server = server;
        this.listenersBefore = listenersBefore;
    }

    public static DevServer start(Path gameDir, Path worldDir, long seed) {
        EventBus bus = (EventBus) MinecraftForge.EVENT_BUS;
        int before = bus.size();
        try {
            FMLPaths.setGameDir(gameDir);
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
            MinecraftServer server = new MinecraftServer(worldDir, worldSeed(worldDir, seed));
            server.loadData();
            loadMod();
            server.runReloadListeners();
            bus.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
            // Posted here without a server, while Forge's ServerAboutToStartEvent carries the
            // MinecraftServer; Forge's later ServerStartingEvent and ServerStartedEvent are not
            // posted.
            bus.post(new ServerAboutToStartEvent());
            LOGGER.info("Server started: world {}, seed {}", server.getWorldDir(), server.getSeed());
            return new DevServer(server, before);
        } catch (IOException e) {
            bus.truncate(before);
            throw new UncheckedIOException(e);
        } catch (RuntimeException | Error e) {
            bus.truncate(before);
            throw e;
        }
    }

    /** The seed kept in <world>/level.json, written there from the given one on first start. */
    private static long worldSeed(Path worldDir, long seed) throws IOException {
        Path file = worldDir.resolve("level.json");
        if (Files.isRegularFile(file)) {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().get("seed").getAsLong();
        }
        Files.createDirectories(worldDir);
        JsonObject o = new JsonObject();
        o.addProperty("seed", seed);
        Files.writeString(file, o.toString(), StandardCharsets.UTF_8);
        return seed;
    }

    /** Finds the mod (the classpath root with META-INF/mods.toml), constructs its @Mod class and
     *  registers its FORGE-bus @Mod.EventBusSubscriber classes; its mixin package is skipped. */
    private static void loadMod() throws IOException {
        ClassLoader loader = DevServer.class.getClassLoader();
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path root = Packs.rootOf(url, "META-INF/mods.toml");
            List<String> names;
            try (Stream<Path> files = Files.walk(root)) {
                names = files.filter(f -> f.toString().endsWith(".class")).map(f -> root.relativize(f).toString()
                        .replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "")).sorted().toList();
            }
            for (String name : names) {
                if (name.contains(".mixin.") || name.endsWith("module-info") || name.endsWith("package-info")) continue;
                Class<?> c;
                try {
                    c = Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    LOGGER.warn("Mod class {} could not be loaded", name, e);
                    continue;
                }
                if (c.isAnnotationPresent(Mod.class)) mods.add(c);
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                // Only FORGE-bus subscribers are registered; Forge also registers MOD-bus
                // @Mod.EventBusSubscriber classes on the mod's own bus and filters both by the
                // dist they name.
                if (sub != null && sub.bus() == Mod.EventBusSubscriber.Bus.FORGE) subscribers.add(c);
            }
        }
        if (mods.isEmpty()) LOGGER.warn("No @Mod class found on the classpath");
        for (Class<?> c : mods) {
            LOGGER.info("Constructing mod {}", c.getAnnotation(Mod.class).value());
            try {
                c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod class " + c.getName() + " could not be constructed", e);
            }
        }
        for (Class<?> c : subscribers) {
            if (!Modifier.isInterface(c.getModifiers())) MinecraftForge.EVENT_BUS.register(c);
        }
    }

    /** Runs a console line now, as the console (permission 4, overworld, 0 64 0). */
    public int run(String line) {
        return server.m_129892_().m_230957_(server.createCommandSourceStack(), line);
    }

    public List<String> output() {
        return server.output();
    }

    public void clearOutput() {
        server.clearOutput();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Saves every chunk, posts ServerStoppedEvent and drops every listener added since the start. */
    public void stop() {
        try {
            server.saveAll();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Forge posts ServerStoppingEvent before saving; this stub posts only
            // ServerStoppedEvent, and without a server.
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
            ((EventBus) MinecraftForge.EVENT_BUS).truncate(listenersBefore);
        }
    }

    public MinecraftServer server() {
        return server;
    }
}
