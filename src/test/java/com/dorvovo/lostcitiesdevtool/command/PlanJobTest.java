/*
 * Tests `lcdev census` and `lcdev verify` against a data pack written into the test folder before
 * each start. The pack uses eight-chunk areas, six one-chunk buildings (two in one group, one that
 * may turn) and two multibuildings (one that may turn). Every building uses a single north-facing
 * stair as its part. The tests check group and rotation tallies, neighbour pairs under norepeat
 * and deck, that turned choices survive a restart, that variants off changes generation, and
 * verify's samples, unchosen ids and faults.
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PlanJobTest {

    /**
     * One block: a north-facing stair. Where it sits in a chunk and which way it faces show
     * whether that chunk was turned.
     */
    static final String MARK = "{'xsize':1,'zsize':1,'slices':[['S']],'palette':{'palette':[{'char':'S','block':'minecraft:oak_stairs[facing=north]'}]}}";

    static void b(Path dir, String name, String json) throws IOException {
        TestServer.asset(dir, "t8", "buildings", name + ".json",
                "{" + json + (json.contains("'parts'") ? "}" : ",'parts':[{'part':'t8:mark'}]}"));
    }

    /** Areas of 8 chunks; buildings a1, a2 (group ga), b (turns 0 or 90), c, d, e; multis ma (1 by 2 of wa, wb; turns 0 or 90), mb. */
    static void pack(Path dir) throws IOException {
        TestServer.asset(dir, "lostcities", "worldstyles", "standard.json",
                "{'multisettings':{'areasize':8},'citystyles':[{'citystyle':'standard'}]}");
        TestServer.asset(dir, "lostcities", "citystyles", "standard.json", "{'style':'standard','selection':'norepeat',"
                + "'multiselection':'deck','selectors':{'buildings':[{'value':'t8:a1'},{'value':'t8:a2'},{'value':'t8:b'},"
                + "{'value':'t8:c'},{'value':'t8:d'},{'value':'t8:e'}],'multibuildings':[{'value':'t8:ma'},{'value':'t8:mb'}]}}");
        TestServer.asset(dir, "t8", "parts", "mark.json", MARK);
        for (String n : new String[]{"a1", "a2", "b", "c", "d", "e", "wa", "wb"}) {
            // Only wa has three floors, so a reported 3 for wb later shows that wb took its
            // anchor's floors.
            int f = n.equals("wa") ? 3 : 1;
            // a1 and a2 share group t8:ga, and only b lists the 0 and 90 turns.
            b(dir, n, "'minfloors':" + f + ",'maxfloors':" + f + (n.startsWith("a") ? ",'group':'t8:ga'" : "")
                    + (n.equals("b") ? ",'rotations':[0,90]" : ""));
        }
        // ma is 1 by 2 chunks and may turn. mb is 2 by 1 and never turns.
        TestServer.asset(dir, "t8", "multibuildings", "ma.json", "{'dimx':1,'dimz':2,'buildings':[['t8:wa','t8:wb']],'rotations':[0,90]}");
        TestServer.asset(dir, "t8", "multibuildings", "mb.json", "{'dimx':2,'dimz':1,'buildings':[['t8:c'],['t8:d']]}");
    }

    static Map<String, JsonObject> byKey(JsonArray a, String key) {
        Map<String, JsonObject> m = new HashMap<>();
        // A repeated key keeps the last element with it.
        for (JsonElement e : a) m.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
        return m;
    }

    static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    @Test
    void censusCountsGroupsPairsAndStylesAndKeepsNorepeatAndDeck(@TempDir Path dir) throws IOException {
        pack(dir);
        try (TestServer s = TestServer.start(dir, 1)) {
            JsonObject d = s.json("lcdev census 8 cells").getAsJsonObject("data");
            Map<String, JsonObject> g = byKey(d.getAsJsonArray("groups"), "group");
            assertEquals("[\"t8:a1\",\"t8:a2\"]", g.get("t8:ga").get("ids").toString());
            JsonObject ma = g.get("t8:ma");
            // turns and skins count once an instance
            assertEquals(i(ma, "instances"), i(ma.getAsJsonObject("rotations"), "0") + i(ma.getAsJsonObject("rotations"), "90"));
            // Every instance falls under the single "-" skin key.
            assertEquals("{\"-\":" + i(ma, "instances") + "}", ma.get("skins").toString());
            assertEquals(Set.of("0", "90"), g.get("t8:b").getAsJsonObject("rotations").keySet());
            JsonObject st = d.getAsJsonObject("byStyle").getAsJsonObject("lostcities:standard");
            assertEquals(i(d, "buildingChunks"), i(st, "buildingChunks"));
            // pairs recounted from the cells; norepeat leaves none of one group; deck draws no group twice an area
            Map<String, JsonObject> at = new HashMap<>();
            for (JsonElement e : d.getAsJsonArray("cells")) at.put(i(e.getAsJsonObject(), "x") + "," + i(e.getAsJsonObject(), "z"), e.getAsJsonObject());
            int pairs = 0;
            Set<String> drawn = new HashSet<>();
            for (JsonObject c : at.values()) {
                // Only the east (x + 1) and south (z + 1) neighbours are looked at, so each
                // adjacent pair of cells is counted once.
                for (JsonObject n : new JsonObject[]{at.get((i(c, "x") + 1) + "," + i(c, "z")), at.get(i(c, "x") + "," + (i(c, "z") + 1))}) {
                    // Two cells of the same multibuilding instance (same id and same origin) are
                    // not a pair.
                    if (n != null && !(n.get("id").equals(c.get("id")) && i(n, "originX") == i(c, "originX") && i(n, "originZ") == i(c, "originZ"))) {
                        pairs++;
                        // Norepeat must never put two of one group side by side.
                        assertNotEquals(c.get("group"), n.get("group"), c + " " + n);
                    }
                }
                // Only a multibuilding's origin cell is counted, so each instance counts once.
                // floorDiv by 8 gives its area, rounding negatives down. A second add of one area
                // and group means deck drew that group twice in an area.
                if (c.get("multi").getAsBoolean() && i(c, "x") == i(c, "originX") && i(c, "z") == i(c, "originZ")) {
                    assertTrue(drawn.add(Math.floorDiv(i(c, "x"), 8) + "," + Math.floorDiv(i(c, "z"), 8) + c.get("group")), c.toString());
                }
            }
            assertEquals(pairs, i(d, "pairs"));
            // More than 100 pairs and more than four drawn multibuildings make sure the checks
            // above had enough cells to mean something.
            assertTrue(pairs > 100 && i(d, "samePairs") == 0 && i(st, "samePairs") == 0 && drawn.size() > 4,
                    pairs + " pairs, " + d.get("samePairs") + " " + st + ", " + drawn);

            assertEquals(0, s.run("lcdev census 2 bogus"));
            assertEquals("Not a census word (bogus). cells, or centre=x,z", s.output().get(0));
            assertEquals(0, s.run("lcdev census 2 centre=1"));
            // The workshop dimension has no Lost Cities profile, so census is refused there.
            assertEquals(0, s.run("lcdev at building/1x1/0 lcdev census"));
            assertTrue(s.output().get(0).startsWith("No Lost Cities profile is attached to this dimension (lostcities_devtool:workshop)"));
        }
    }

    /** Turned or not, by the census, verify's samples and the blocks of a t8:b chunk, whose cell it returns. */
    static JsonObject turns(TestServer s, Path dir, boolean on) throws IOException {
        JsonObject d = s.json("lcdev census 8 cells").getAsJsonObject("data");
        JsonObject b = null;
        int turned = 0;
        for (JsonElement e : d.getAsJsonArray("cells")) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            int r = i(c, "rotation");
            // Only b and ma may ever be at 90, and only when turns are on.
            assertTrue(r == 0 || on && r == 90 && (id.equals("t8:b") || id.equals("t8:ma")), c.toString());
            // Turned, ma lies 2 by 1, so its cells share the origin's z. Unturned, it lies 1 by 2,
            // so they share the origin's x.
            if (id.equals("t8:ma")) assertTrue(r == 90 ? i(c, "z") == i(c, "originZ") : i(c, "x") == i(c, "originX"), c.toString());
            if (r == 90 && id.equals("t8:ma")) turned++;
            if (id.equals("t8:b") && r == (on ? 90 : 0) && b == null) b = c;
        }
        // Parsed as on == (turned > 0): some ma must be turned exactly when turns are on.
        assertTrue(on == turned > 0);
        JsonObject v = s.json("lcdev verify 8 t8").getAsJsonObject("data");
        for (JsonElement e : byKey(v.getAsJsonArray("multibuildings"), "id").get("t8:ma").getAsJsonArray("samples")) {
            JsonObject ma = e.getAsJsonObject();
            // A sample's chunk size swaps with its rotation: 2x1 turned, 1x2 not.
            assertEquals(i(ma, "rotation") == 90 ? "2x1" : "1x2", i(ma, "chunksX") + "x" + i(ma, "chunksZ"));
        }
        // floors are the first chunk's; turned, that chunk is wb's, which takes its anchor's (wa, 3)
        assertEquals("[3]", byKey(v.getAsJsonArray("buildings"), "id").get("t8:wb").get("floors").toString());
        // Chunk coordinates times 16 give the chunk's block origin. The look covers one row of 16
        // blocks along x at y 64.
        int x = i(b, "x") * 16, z = i(b, "z") * 16;
        s.run("lcdev look " + x + " 64 " + z + " " + (x + 15) + " 64 " + z + " row");
        JsonObject text = JsonParser.parseString(Files.readString(dir.resolve("lostcities_devtool/views/row/blocks.json"))).getAsJsonObject();
        // Unturned, the stair is at the chunk's first x and faces north. Turned, it moves to the
        // last x and faces east.
        assertEquals(on ? "...............#" : "#...............", text.getAsJsonArray("layers").get(0).getAsJsonArray().get(0).getAsString());
        assertTrue(text.getAsJsonObject("palette").get("#").getAsString().contains(on ? "facing=east" : "facing=north"));
        return b;
    }

    @Test
    void turnedBuildingsAndMultibuildingsStayTurnedAfterARestart(@TempDir Path dir) throws IOException {
        pack(dir);
        JsonObject census;
        JsonObject verify;
        try (TestServer s = TestServer.start(dir, 1)) {
            turns(s, dir, true);
            census = s.json("lcdev census 8 cells").getAsJsonObject("data");
            verify = s.json("lcdev verify 8 t8").getAsJsonObject("data");
        }
        try (TestServer s = TestServer.start(dir, 1)) {
            // Whole census and verify replies must match after the restart, so turn choices are
            // not drawn again.
            assertEquals(census, s.json("lcdev census 8 cells").getAsJsonObject("data"));
            assertEquals(verify, s.json("lcdev verify 8 t8").getAsJsonObject("data"));
        }
    }

    @Test
    void variantsOffPlansAndGeneratesAsLostCities(@TempDir Path dir) throws IOException {
        pack(dir);
        // The config is written before the start so variants are off from the first load.
        TestServer.write(dir, "config/lostcities_devtool.json", "{'variants':false}");
        // the part's own skin and kept connections are ignored too: its fences stay fences, joined
        TestServer.asset(dir, "t8", "parts", "mark.json", "{'xsize':1,'zsize':3,'slices':[['S','f','f']],'connections':'keep',"
                + "'skins':[{'name':'w','map':{'oak_fence':'cobblestone_wall'}}],'palette':{'palette':["
                + "{'char':'S','block':'minecraft:oak_stairs[facing=north]'},{'char':'f','block':'oak_fence'}]}}");
        try (TestServer s = TestServer.start(dir, 1)) {
            JsonObject b = turns(s, dir, false);
            // The fence at z + 2 is not the skin's wall, and it joins north only, to the fence at
            // z + 1.
            assertEquals("minecraft:oak_fence[east=false,north=true,south=false,waterlogged=false,west=false]",
                    BlockStateParser.m_116769_(s.host.server().overworld().m_8055_(new BlockPos(i(b, "x") * 16, 64, i(b, "z") * 16 + 2))));
            // With variants off, same-group neighbours do appear.
            assertTrue(s.json("lcdev census 8").getAsJsonObject("data").get("samePairs").getAsInt() > 0);
        }
    }

    @Test
    void verifyReportsSamplesNeverChosenAndFaults(@TempDir Path dir) throws IOException {
        TestServer.asset(dir, "lostcities", "citystyles", "standard.json", "{'style':'standard','selectors':{'buildings':"
                + "[{'value':'t8:ok'},{'value':'t8:bad'},{'factor':0.3,'value':'t8:broken'}]}}");
        TestServer.asset(dir, "t8", "parts", "mark.json", MARK);
        b(dir, "ok", "'minfloors':1,'maxfloors':2,'mincellars':1,'maxcellars':1");
        // The only part is marked top, so level 0 matches none. The sample lists "NOTHING
        // MATCHED", and the generation fault checked at the end is recorded.
        b(dir, "bad", "'minfloors':1,'maxfloors':1,'parts':[{'part':'t8:mark','top':true}]");
        b(dir, "never", "'minfloors':1");
        TestServer.asset(dir, "t8", "buildings", "broken.json", "{'parts':[{'part':'t8:missing'}]}");
        try (TestServer s = TestServer.start(dir, 1)) {
            // Verify covers 2 chunks around, all of t8 plus two named ids, with one sample each.
            JsonObject r = s.json("lcdev verify 2 t8 t8:never t8:nope samples=1");
            assertFalse(r.get("ok").getAsBoolean());
            JsonObject d = r.getAsJsonObject("data");
            Map<String, JsonObject> bs = byKey(d.getAsJsonArray("buildings"), "id");
            JsonObject ok = bs.get("t8:ok").getAsJsonArray("samples").get(0).getAsJsonObject();
            // One part and one stair per level, since ok uses only t8:mark: cellars + floors + 1
            // of each.
            int levels = i(ok, "cellars") + i(ok, "floors") + 1;
            assertEquals(levels, ok.getAsJsonArray("parts").size());
            assertTrue(ok.get("generated").getAsBoolean());
            assertEquals(levels, i(ok.getAsJsonObject("counts"), "minecraft:oak_stairs"));
            JsonObject bad = bs.get("t8:bad").getAsJsonArray("samples").get(0).getAsJsonObject();
            assertEquals("[\"NOTHING MATCHED\",\"t8:mark\"]", bad.get("parts").toString());
            assertEquals(Set.of("t8:never", "t8:broken"), Set.of(new com.google.gson.Gson().fromJson(d.get("neverChosen"), String[].class)));
            // Named ids that were never chosen are listed in the order given, including one that
            // does not exist.
            assertEquals("[\"t8:never\",\"t8:nope\"]", d.get("namedNotChosen").toString());
            assertTrue(d.get("planFaults").toString().contains("Building t8:broken names part t8:missing"));
            JsonObject f = d.getAsJsonArray("faults").get(0).getAsJsonObject();
            assertEquals("IllegalStateException: No part condition matches level 0 of t8:bad in chunk "
                    + i(bad, "chunkX") + ", " + i(bad, "chunkZ"), f.get("fault").getAsString());
        }
    }
}
