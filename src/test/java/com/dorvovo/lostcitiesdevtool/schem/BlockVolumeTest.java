/*
 * Tests how BlockVolume moves, cuts and places cells. within copies cells into a new box at an
 * offset and drops what falls outside it. slice keeps an inclusive range of levels. place writes a
 * column into a level of a started test server, and the test then reads the blocks and block data
 * back.
 */
package com.dorvovo.lostcitiesdevtool.schem;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.dorvovo.lostcitiesdevtool.core.Building;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dorvovo.lostcitiesdevtool.schem.DiffTest.column;
import static com.dorvovo.lostcitiesdevtool.schem.DiffTest.tag;
import static com.dorvovo.lostcitiesdevtool.schem.SchematicsTest.BLOCKS;
import static com.dorvovo.lostcitiesdevtool.schem.SchematicsTest.state;
import static org.junit.jupiter.api.Assertions.*;

class BlockVolumeTest {
    /** 2 wide, 3 high, 1 deep: stone and stairs (facing named) at the bottom, a chest with data on top. */
    static BlockVolume sample() throws Exception {
        // Each row string runs along x and the layers stack upward, so stone is at (0,0,0), the
        // stairs at (1,0,0) and the chest at (1,2,0).
        Building b = Building.parse(JsonParser.parseString("{'palette':{'#':'minecraft:stone','s':'minecraft:oak_stairs[facing=east]',"
                + "'c':{'block':'minecraft:chest','nbt':'{LootTable:\"a\"}'}},'layers':[['#s'],['..'],['.c']]}").getAsJsonObject());
        return BlockVolume.of(b, BLOCKS, new HashMap<>());
    }

    @Test
    void withinShiftsIntoABoxAndSliceCutsLevelsKeepingTagsAndNames() throws Exception {
        // Offset (1,-1,1) sends the chest to (2,1,1) and pushes both bottom blocks below y 0, so
        // one solid cell is left.
        BlockVolume v = sample().within(3, 3, 2, 1, -1, 1);
        assertEquals(1, v.solid());
        assertSame(Blocks.CHEST, v.get(2, 1, 1).m_60734_());
        assertEquals(tag("{LootTable:\"a\"}"), v.tagAt(2, 1, 1));

        // Offset (1,1,0) puts the stone at (1,1,0), the stairs at (2,1,0) and the chest at
        // (2,3,0).
        BlockVolume w = sample().within(3, 4, 1, 1, 1, 0);
        assertSame(Blocks.STONE, w.get(1, 1, 0).m_60734_());
        assertEquals(tag("{LootTable:\"a\"}"), w.tagAt(2, 3, 0));
        // the names the file gave survive the move, so the compare stays lenient
        String stairs = "minecraft:oak_stairs[facing=east,half=top]";
        // Shifting by -2 on x leaves only the stairs, now at (0,1,0), the middle of the three-cell
        // column, even though that column adds half=top.
        assertTrue(Diff.between(w.within(1, 3, 1, -2, 0, 0), column("", stairs, ""), true).isEmpty());

        // slice(1, 2) keeps levels 1 and 2 inclusive, so the chest moves down from y 2 to y 1.
        BlockVolume top = sample().slice(1, 2);
        assertEquals(2, top.sizeY);
        assertEquals(1, top.solid());
        assertEquals(tag("{LootTable:\"a\"}"), top.tagAt(1, 1, 0));
        BlockVolume bottom = sample().slice(0, 0);
        assertEquals(2, bottom.solid());
        assertTrue(Diff.between(bottom.within(1, 1, 1, -1, 0, 0), column(stairs), true).isEmpty());
    }

    @Test
    void placeStampsCountsAndSetsBlockData(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, 1)) {
            ServerLevel level = t.level("lostcities_devtool:workshop");
            BlockPos at = new BlockPos(0, -60, 32);
            column("minecraft:stone", "minecraft:stone", "minecraft:chest|{LootTable:\"a\"}", "").place(level, at);
            BlockVolume v = column("", "minecraft:glass", "minecraft:chest",
                    "minecraft:command_block|{Command:\"say hi\",auto:1b}", "minecraft:stone|{Items:[]}");
            // Four non-air cells are counted, yet the air cell at the bottom still replaces the
            // stone that stood there.
            assertEquals(4, v.place(level, at));
            assertTrue(level.m_8055_(at).m_60795_());
            assertSame(Blocks.GLASS, level.m_8055_(at.m_7918_(0, 1, 0)).m_60734_());
            // the chest that stood there is emptied, not kept
            assertEquals(tag("{Items:[]}"), level.m_7702_(at.m_7918_(0, 2, 0)).m_187482_());
            // a placed command block does not run on its own
            assertEquals(tag("{Command:\"say hi\",auto:0b}"), level.m_7702_(at.m_7918_(0, 3, 0)).m_187482_());
            assertSame(Blocks.STONE, level.m_8055_(at.m_7918_(0, 4, 0)).m_60734_());
        }
    }
}
