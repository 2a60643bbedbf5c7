/*
 * Checks the fixNeighbourLeak setting by starting one server per value. In each, it forces the
 * west neighbour's private structure avoidance to UNKNOWN and then NONE. getXmin always returns
 * the neighbour, but while the avoidance is unknown the cached xmin field is filled only when the
 * setting is off.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorvovo.lostcitiesdevtool.TestServer;

import java.lang.reflect.Field;
import java.nio.file.Path;

import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.StructureAvoidance;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeighbourLeakTest {
    @Test
    void aNeighbourIsKeptOnlyOnceItsAvoidanceIsKnown(@TempDir Path dir) throws Exception {
        // Both fields are private, so reflection reads the cache and sets the avoidance result
        // directly.
        Field avoidance = BuildingInfo.class.getDeclaredField("structureAvoidance");
        Field xmin = BuildingInfo.class.getDeclaredField("xmin");
        avoidance.setAccessible(true);
        xmin.setAccessible(true);
        for (boolean fix : new boolean[]{true, false}) {
            // Each setting gets its own game directory, so one run's config file and world never
            // reach the other.
            Path d = dir.resolve(String.valueOf(fix));
            TestServer.write(d, "config/lostcities_devtool.json", "{\"fixNeighbourLeak\":" + fix + "}");
            try (TestServer s = TestServer.start(d, 1)) {
                var provider = Registration.LOSTCITY_FEATURE.get().getDimensionInfo(s.level("minecraft:overworld"));
                BuildingInfo info = BuildingInfo.getBuildingInfo(new ChunkCoord(Level.f_46428_, 5, 5), provider);
                BuildingInfo west = BuildingInfo.getBuildingInfo(new ChunkCoord(Level.f_46428_, 4, 5), provider);
                avoidance.set(west, StructureAvoidance.Result.UNKNOWN);
                assertSame(west, info.getXmin());
                // With the setting on, the unknown neighbour is returned but not stored; once NONE
                // is set, it is cached.
                assertEquals(fix ? null : west, xmin.get(info));
                avoidance.set(west, StructureAvoidance.Result.NONE);
                assertSame(west, info.getXmin());
                assertSame(west, xmin.get(info));
            }
        }
    }
}
