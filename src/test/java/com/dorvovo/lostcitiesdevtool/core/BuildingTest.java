/*
 * Checks Building, which reads a building file of a palette and layers of text rows into flat cell
 * indices, and writes a Building back to that form. Parse maps each palette character to a slot,
 * with air always in slot 0, and fills cells x first, then z from the rows, then y from the
 * layers, where a number names an earlier layer to repeat. ToJson gives the characters to blocks
 * by how often they are used, drops unused ones and collapses repeated layers, and a round trip
 * must give back the same block in every cell. Malformed files throw Building.Malformed, whose
 * message starts with the cause.
 */
package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BuildingTest {

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /**
     * A palette entry with a block and no nbt.
     */
    static Building.Entry e(String block) {
        return new Building.Entry(block, null);
    }

    @Test
    void parseReadsPaletteLayersAndRepeats() throws Exception {
        // Layer 0 rows '#v#' and '. c' give 1,0,1 and 0,0,2; layer 1 gives 1,1,2 and 1,0,1; layer
        // 2 is the number 0, a copy of layer 0, which makes the 18 cells below; the layers give
        // sizeY 3 and the rows sizeZ 2.
        Building b = Building.parse(json("{'size':[3,3,2],'palette':{'#':'minecraft:stone','v':'minecraft:air',"
            + "'c':{'block':'minecraft:chest','nbt':'{x:1}'},'u':'minecraft:dirt'},"
            + "'layers':[['#v#','. c'],['##c','#.#'],0]}"));
        assertEquals(List.of(3, 3, 2), List.of(b.sizeX, b.sizeY, b.sizeZ));
        // air is slot 0, shared by 'v', '.' and ' '; unused entries are kept in palette order
        assertEquals(List.of(e(Building.AIR), e("minecraft:stone"),
            new Building.Entry("minecraft:chest", "{x:1}"), e("minecraft:dirt")), b.palette);
        // x fastest, then z, then y; layer 2 repeats layer 0
        assertArrayEquals(new int[] {1, 0, 1, 0, 0, 2, 1, 1, 2, 1, 0, 1, 1, 0, 1, 0, 0, 2}, b.cells);
        // a palette entry for '.' wins over the air default, ' ' stays air
        Building dot = Building.parse(json("{'palette':{'.':'minecraft:glass'},'layers':[['. ']]}"));
        // Here '.' maps to glass in slot 1, while ' ' gives air in slot 0.
        assertArrayEquals(new int[] {1, 0}, dot.cells);
    }

    @Test
    void toJsonOrdersByUseAndRoundTrips() throws Exception {
        List<Building.Entry> palette = List.of(e(Building.AIR), new Building.Entry("minecraft:chest", "{x:1}"),
            e("minecraft:stone"), e("minecraft:glass"), e("minecraft:dirt"));
        // Sizes 3, 3 and 1 give three layers of one row: cells 1,3,2 and 2,0,3 and again 1,3,2, so
        // the third layer is written as 0, a repeat of layer 0.
        Building b = new Building(3, 3, 1, palette, new int[] {1, 3, 2, 2, 0, 3, 1, 3, 2});
        // most used first (glass and stone 3 each, chest 2), ties by first use, unused dirt left out
        assertEquals(json("{'format':'lcdev-building','size':[3,3,1],'palette':{'.':'minecraft:air',"
            + "'#':'minecraft:glass','a':'minecraft:stone','b':{'block':'minecraft:chest','nbt':'{x:1}'}},"
            + "'counts':{'#':3,'a':3,'b':2},'layers':[['b#a'],['a.#'],0]}"), b.toJson());
        // Round trip: the palette may be renumbered, but every cell must name the same entry.
        assertSameBlocks(b, Building.parse(b.toJson()));

        // past the pool's 87 characters, every block still gets a character of its own
        List<Building.Entry> many = new ArrayList<>(List.of(e(Building.AIR)));
        // 120 distinct blocks, one per cell, more than the character pool holds.
        int[] cells = new int[120];
        for (int i = 0; i < cells.length; i++) {
            many.add(e("mod:b" + i));
            cells[i] = i + 1;
        }
        Building wide = new Building(120, 1, 1, many, cells);
        // 120 blocks plus air give 121 palette keys, none shared.
        assertEquals(121, wide.toJson().getAsJsonObject("palette").size());
        assertSameBlocks(wide, Building.parse(wide.toJson()));
    }

    /**
     * Compares two buildings by size and by the entry each cell names, not by slot numbers, which
     * toJson may reorder.
     */
    static void assertSameBlocks(Building a, Building b) {
        assertEquals(List.of(a.sizeX, a.sizeY, a.sizeZ), List.of(b.sizeX, b.sizeY, b.sizeZ));
        for (int i = 0; i < a.cells.length; i++)
            assertEquals(a.palette.get(a.cells[i]), b.palette.get(b.cells[i]), "cell " + i);
    }

    @Test
    void parseRefusesMalformedFiles() {
        // Each case pairs a file with the start of the message it must give; a layer number may
        // only name an earlier layer, so layer 0 has the empty range 0 to -1, and sizes are given
        // as x, y, z.
        String[][] cases = {
            {"{'palette':{}}", "no 'layers'"},
            {"{'layers':[],'palette':{}}", "no 'layers'"},
            {"{'layers':[['.']],'palette':[]}", "no 'palette'"},
            {"{'layers':[['.']],'palette':{'##':'minecraft:stone'}}", "palette key \"##\" is 2 characters"},
            {"{'layers':[['.']],'palette':{'#':5}}", "palette entry \"#\" is neither"},
            {"{'layers':[['.']],'palette':{'#':{'nbt':'{}'}}}", "palette entry \"#\" is neither"},
            {"{'layers':[0],'palette':{}}", "layer 0 is the number 0, which has to name an earlier layer, 0 to -1"},
            {"{'layers':[['.'],1],'palette':{}}", "layer 1 is the number 1, which has to name an earlier layer, 0 to 0"},
            {"{'layers':[['.'],'.'],'palette':{}}", "layer 1 is neither a list of rows"},
            {"{'layers':[['..','..'],['..']],'palette':{}}", "layer 1 has 1 rows, and the layers before it have 2"},
            {"{'layers':[['..',3]],'palette':{}}", "layer 0 row 1 is not text"},
            {"{'layers':[['..'],['.']],'palette':{}}", "layer 1 row 0 is 1 characters, and the rows before it are 2"},
            {"{'layers':[[]],'palette':{}}", "the first layer holds no blocks"},
            {"{'layers':[['']],'palette':{}}", "the first layer holds no blocks"},
            {"{'size':[2,1,1],'layers':[['.','.']],'palette':{}}", "'size' is [2,1,1] and the layers are [1, 1, 2]"},
            {"{'size':[1,1],'layers':[['.']],'palette':{}}", "'size' is [1,1]"},
            {"{'layers':[['.x']],'palette':{}}", "layer 0 row 0 column 1 is 'x', which the palette does not have"},
        };
        for (String[] c : cases) {
            Building.Malformed m = assertThrows(Building.Malformed.class, () -> Building.parse(json(c[0])), c[0]);
            // Only the start of the message is checked, so detail after it may change.
            assertTrue(m.getMessage().startsWith(c[1]), c[0] + " -> " + m.getMessage());
        }
    }
}
