/*
 * Tests Diff.between, which compares two same-sized volumes cell by cell and reports each change
 * with a kind and an optional side effect. It also tests Diff.summary, which tallies those
 * changes. With the lenient flag, the first volume acts as a file that asks only for the
 * properties and tag keys it names. The strict flag compares everything.
 */
package com.dorvovo.lostcitiesdevtool.schem;

import com.dorvovo.lostcitiesdevtool.core.Building;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

import org.junit.jupiter.api.Test;

import static com.dorvovo.lostcitiesdevtool.schem.SchematicsTest.BLOCKS;
import static com.dorvovo.lostcitiesdevtool.schem.SchematicsTest.state;
import static org.junit.jupiter.api.Assertions.*;

class DiffTest {
    static CompoundTag tag(String snbt) throws Exception {
        return snbt == null ? null : TagParser.m_129359_(snbt);
    }

    /** One column of cells, y up, each "block|snbt" or "" for air. */
    static BlockVolume column(String... cells) throws Exception {
        BlockVolume v = new BlockVolume(1, cells.length, 1);
        for (int y = 0; y < cells.length; y++) {
            if (cells[y].isEmpty()) continue;
            // A cell splits on '|' into a block state and optional SNBT, so the SNBT itself cannot
            // contain '|'.
            String[] p = cells[y].split("\\|");
            v.set(0, y, 0, state(p[0]), tag(p.length > 1 ? p[1] : null));
        }
        return v;
    }

    /** A one-cell text building as a file reads it: only what the entry names is asked. */
    static BlockVolume file(String block, String nbt) throws Exception {
        Building b = Building.parse(JsonParser.parseString("{'palette':{'#':{'block':'" + block + "'"
                + (nbt == null ? "" : ",'nbt':'" + nbt + "'") + "}},'layers':[['#']]}").getAsJsonObject());
        return BlockVolume.of(b, BLOCKS, new HashMap<>());
    }

    @Test
    void kindsSideEffectsAndLevels() throws Exception {
        String chest = "minecraft:chest|{LootTable:\"a\"}";
        BlockVolume was = column("", "minecraft:stone", "minecraft:stone", "minecraft:oak_stairs[facing=east]",
                "minecraft:chest|{Items:[]}", chest, "minecraft:oak_door[open=false]",
                "minecraft:oak_door[open=false]", "minecraft:lever", "minecraft:glass", chest);
        BlockVolume now = column("minecraft:stone", "", "minecraft:glass", "minecraft:oak_stairs[facing=west]",
                "minecraft:chest|{Items:[{id:\"x\"}]}", "minecraft:chest|{Items:[]}", "minecraft:oak_door[open=true]",
                "minecraft:oak_door[open=true,facing=east]", "minecraft:lever[powered=true]", "minecraft:glass",
                "minecraft:chest|{LootTable:\"b\"}");
        // Only y 9, glass on both sides, is unchanged, so ten cells come back, and their kinds
        // follow y order.
        List<Diff.Cell> cells = Diff.between(was, now, false);
        assertEquals(List.of("added", "removed", "block", "state", "tag", "tag", "state", "state", "state", "tag"),
                cells.stream().map(Diff.Cell::kind).toList());
        // A chest that loses its loot table counts as opened. A door or lever whose only change is
        // open or powered counts as toggled. The door at y 7 also changes facing, so it has no
        // side effect.
        assertEquals(java.util.Arrays.asList(null, null, null, null, null, "opened", "toggled", null, "toggled", null),
                cells.stream().map(Diff.Cell::sideEffect).toList());
        // The second argument caps the listed cells at 2 while the counts cover all ten; cells at
        // y 0 to 5 fall under level 0 and cells at y 6 to 10 under level 1.
        JsonObject s = Diff.summary(cells, 2);
        assertEquals(JsonParser.parseString("{'0':6,'1':4}"), s.get("byLevel"));
        assertEquals(JsonParser.parseString("{added:1,removed:1,block:1,state:4,tag:3}"), s.get("byKind"));
        assertEquals(10, s.get("changed").getAsInt());
        assertEquals(3, s.get("sideEffects").getAsInt());
        assertEquals(2, s.getAsJsonArray("cells").size());
        JsonObject stairs = cells.get(3).json();
        // Each changed property lists its old value, then its new one.
        assertEquals(JsonParser.parseString("{facing:['east','west']}"), stairs.get("properties"));
        assertEquals("a", cells.get(5).json().get("wasLootTable").getAsString());
        assertTrue(Diff.between(now, now, false).isEmpty());
    }

    @Test
    void aFileAsksOnlyForWhatItNames() throws Exception {
        BlockVolume stands = column("minecraft:oak_stairs[facing=east,half=top]");
        // The file names only facing=east, so the standing half=top is ignored when lenient and
        // counted as one change when strict.
        assertTrue(Diff.between(file("minecraft:oak_stairs[facing=east]", null), stands, true).isEmpty());
        assertEquals(1, Diff.between(file("minecraft:oak_stairs[facing=east]", null), stands, false).size());
        assertEquals("state", Diff.between(file("minecraft:oak_stairs[facing=west]", null), stands, true).get(0).kind());
        assertEquals("block", Diff.between(file("minecraft:stone_stairs[facing=east]", null), stands, true).get(0).kind());

        BlockVolume chest = column("minecraft:chest|{LootTable:\"a\",n:1,l:[1,2],c:{k:1b,extra:2},more:3}");
        // An asked key passes when the standing tag holds an equal number of any width. Nested
        // compounds may hold extra keys. `auto` and `id` are not asked at all, even though this
        // chest lacks them.
        String[] held = {null, "{}", "{LootTable:\"a\"}", "{n:1b,l:[1b,2b],c:{k:1L}}", "{auto:1b,id:\"minecraft:chest\"}"};
        for (String asked : held)
            assertTrue(Diff.between(file("minecraft:chest", asked), chest, true).isEmpty(), asked);
        // Lists must match in length and order, and a missing key or a string in place of a number
        // fails.
        String[] notHeld = {"{LootTable:\"b\"}", "{n:2}", "{l:[1]}", "{l:[2,1]}", "{c:{k:2}}", "{gone:1}", "{n:\"1\"}"};
        for (String asked : notHeld)
            assertEquals("tag", Diff.between(file("minecraft:chest", asked), chest, true).get(0).kind(), asked);
        // A standing block with no tag at all still fails a file that asks for a key.
        assertEquals("tag", Diff.between(file("minecraft:chest", "{n:1}"), column("minecraft:chest"), true).get(0).kind());
    }
}
