/*
 * Gives the mod's paths. Files tied to one world sit under that world's folder; shared files sit
 * under the game folder from FMLPaths; every path is normalized. `inside` keeps a name an author
 * typed within a chosen root before any file is touched.
 */
package com.dorvovo.lostcitiesdevtool.workshop;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Where the mod keeps its files. What belongs to one world (settings, baselines, notes) is in
 * that world's folder; files an author brings or takes away are under the game folder.
 * Nothing here creates a folder; writers create what they write into.
 */
public final class Folders {

    private static final String NAME = "lostcities_devtool";

    private Folders() {}

    /** The world's own folder: {@code <world>/lostcities_devtool}. */
    public static Path world(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve(NAME).normalize();
    }

    /** {@code <game>/lostcities_devtool}. */
    private static Path game() {
        return FMLPaths.GAMEDIR.get().resolve(NAME).normalize();
    }

    public static Path schematics() {
        return game().resolve("schematics");
    }

    public static Path scripts() {
        return game().resolve("scripts");
    }

    public static Path views() {
        return game().resolve("views");
    }

    public static Path backups() {
        return game().resolve("backups");
    }

    public static Path colours() {
        return game().resolve("colours.json");
    }

    /**
     * {@code name} resolved under {@code root}, or null when it leaves root or names root itself:
     * an absolute path, or one that climbs out with "..".
     */
    @Nullable
    public static Path inside(Path root, String name) {
        // Both sides are made absolute and normalized first, so "a/../b.json" folds to base/b.json
        // and passes. "../x.json" lands beside the root and gives null, and so does "." because it
        // is the root itself.
        Path base = root.toAbsolutePath().normalize();
        Path file = base.resolve(name).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "schematics2" does
        // not count as inside "schematics".
        return file.startsWith(base) && !file.equals(base) ? file : null;
    }
}
