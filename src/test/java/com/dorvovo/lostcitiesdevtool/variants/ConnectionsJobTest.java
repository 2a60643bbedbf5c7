/*
 * Checks how a building's fences settle against neighbours across a server restart. A seed 5 world
 * is stopped while only one of two adjacent copies of the building exists. The restart loads the
 * neighbour chunks and ticks once, which reshapes the settled fences, while the part marked keep
 * stays exactly as drawn.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.TestServer;

import java.nio.file.Path;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionsJobTest {

    /**
     * Gives the text form of an oak fence whose east and west sides come from letters in sides, so
     * "we" turns both on and "" neither; north and south are always off.
     */
    static String fence(String sides) {
        return "minecraft:oak_fence[east=" + sides.contains("e") + ",north=false,south=false,waterlogged=false,west=" + sides.contains("w") + "]";
    }

    /**
     * Reads the block at x, y, z as text, so it compares directly with fence().
     */
    static String at(ServerLevel l, int x, int y, int z) {
        return BlockStateParser.m_116769_(l.m_8055_(new BlockPos(x, y, z)));
    }

    @Test
    void keptBlocksStayAsDrawnAndSettledOnesReshapeOnceTheirNeighboursLoadAcrossARestart(@TempDir Path dir) throws Exception {
        TestServer.asset(dir, "lostcities", "citystyles", "standard.json",
            "{'style':'standard','selectors':{'buildings':[{'factor':1,'value':'cb'}]}}");
        TestServer.asset(dir, "lostcities", "buildings", "cb.json", "{'minfloors':1,'maxfloors':1,'connections':'settle',"
            + "'parts':[{'part':'cs','floor':0},{'part':'ck','floor':1}],'palette':{'palette':["
            + "{'char':'f','block':'oak_fence'},{'char':'#','block':'stone'}]}}");
        TestServer.asset(dir, "lostcities", "parts", "cs.json", "{'xsize':16,'zsize':1,'slices':[['f##############f']]}");
        TestServer.asset(dir, "lostcities", "parts", "ck.json", "{'xsize':4,'zsize':1,'connections':'keep','slices':[['ff#f']]}");
        // seed 5: chunks -2,-1 and -1,-1 both hold cb; only the first is generated before the stop
        try (TestServer s = TestServer.start(dir, 5)) {
            ServerLevel l = s.host.server().overworld();
            // Chunk -2 spans x -32 to -17, so the two fence ends of the cs row sit at its edges,
            // each joined only toward the stone inside.
            assertEquals(fence("w"), at(l, -17, 64, -16));
            assertEquals(fence("e"), at(l, -32, 64, -16));
            // The ck row "ff#f" starting at -32 puts fences at -32, -31 and -29; -32 and -31
            // touch, yet both stay without sides.
            for (int x : new int[] {-32, -31, -29}) assertEquals(fence(""), at(l, x, 70, -16), "kept at " + x);
        }
        try (TestServer s = TestServer.start(dir, 5)) {
            ServerLevel l = s.host.server().overworld();
            // Reading one block in each of the four chunks around chunk (-2,-1), chunk coordinates
            // times 16, loads them.
            for (int[] c : new int[][] {{-1, -1}, {-3, -1}, {-2, -2}, {-2, 0}}) at(l, c[0] * 16, 0, c[1] * 16);
            assertEquals(fence("w"), at(l, -17, 64, -16));
            // Only after a tick does the fence at -17 join the fence at -16, the first column of
            // the copy in chunk -1.
            s.host.tick(1);
            assertEquals(fence("we"), at(l, -17, 64, -16));
        }
    }
}
