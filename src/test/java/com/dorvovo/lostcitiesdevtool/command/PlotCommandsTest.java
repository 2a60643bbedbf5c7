/*
 * Runs the lcdev at, note, schem and diff commands against a TestServer started fresh in a
 * temporary folder for each test, and checks both the JSON reply of each command and the files it
 * writes. The setup writes three schematics into the server's schematics folder before the server
 * starts: a small hut, one that names a block no mod provides, and one too wide for a plot. Most
 * checks go through the json form of a command, which returns result and data on success or a
 * failures list on failure, unwrapped by the ok and failure helpers. Coordinates follow from plot
 * building/1x1/0, whose corner in the workshop is (0,-63,32).
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.dorvovo.lostcitiesdevtool.core.Layout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** lcdev at, note, schem and diff as a user runs them on the console. */
class PlotCommandsTest {
    /**
     * A 3 by 3 footprint with three layers; the trailing 1 repeats layer 1, so layer 0 gives 8
     * stone and 1 chest, and layers 1 and 2 each give 4 planks and 1 stair, for 8 stone, 8 planks,
     * 2 stairs and 1 chest, 19 blocks in all.
     */
    static final String HUT = "{'palette':{'#':'minecraft:stone','p':'minecraft:oak_planks','s':'minecraft:oak_stairs[facing=east]',"
            + "'c':{'block':'minecraft:chest','nbt':'{LootTable:\"minecraft:chests/x\"}'}},"
            + "'layers':[['###','#c#','###'],['p.p','...','psp'],1]}";
    /**
     * Prefix that runs the rest of the command in the workshop dimension at the corner of plot
     * building/1x1/0.
     */
    static final String AT = "lcdev at building/1x1/0 lcdev ";
    @TempDir Path dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        String schem = "lostcities_devtool/schematics/";
        TestServer.write(dir, schem + "hut.json", HUT);
        // 'z' names a block the game lacks, so placing this file fails unless the missing option
        // is given.
        TestServer.write(dir, schem + "odd.json", "{'palette':{'#':'minecraft:stone','z':'mod:nothing'},'layers':[['#z']]}");
        // One row of 17 stones, one column wider than a 16-block plot.
        TestServer.write(dir, schem + "wide.json", "{'palette':{'#':'minecraft:stone'},'layers':[['" + "#".repeat(17) + "']]}");
        t = TestServer.start(dir, 1);
    }

    @AfterEach
    void stop() {
        t.close();
    }

    /**
     * Asserts the command failed (result 0) and returns the subject of its first recorded failure;
     * the reply is the assertion message so a mismatch shows the whole reply.
     */
    static String failure(JsonObject r) {
        assertEquals(0, r.get("result").getAsInt(), r.toString());
        return r.getAsJsonArray("failures").get(0).getAsJsonObject().get("subject").getAsString();
    }

    /**
     * Asserts the command succeeded (result 1) and returns its data object.
     */
    static JsonObject ok(JsonObject r) {
        assertEquals(1, r.get("result").getAsInt(), r.toString());
        return r.getAsJsonObject("data");
    }

    static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Copies only the named keys that are present, so a comparison ignores the other fields of a
     * reply, such as the backup path.
     */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (o.has(k)) out.add(k, o.get(k));
        return out;
    }

    static JsonObject obj(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    void atRunsInTheWorkshopAtThePlotCornerAndPassesTheResultThrough() {
        Layout.Plot p = Layout.plots().stream().filter(q -> q.id().equals("multibuilding/3x2/0")).findFirst().orElseThrow();
        JsonObject d = ok(t.json("lcdev at multibuilding/3x2/0 lcdev note here"));
        // The note is written at the plot's minimum x and z with y -63, which shows where the at
        // prefix puts the inner command.
        assertEquals(p.blockMinX() + " -63 " + p.blockMinZ(), d.get("x") + " " + d.get("y") + " " + d.get("z"));
        assertEquals("lostcities_devtool:workshop", ok(t.json("lcdev at desk lcdev note list")).get("dimension").getAsString());
        // The first clear removes the note made above; the second finds nothing on the block and
        // fails, with result 0.
        assertEquals(1, t.run("lcdev at multibuilding/3x2/0 lcdev note clear"));
        assertEquals(0, t.run("lcdev at multibuilding/3x2/0 lcdev note clear"));
        // Plot names are checked before the inner command runs.
        assertEquals("There is no plot with that name", failure(t.json("lcdev at building/1x1/7 lcdev note x")));
    }

    @Test
    void notesAreKeptPerDimensionOneABlock() throws Exception {
        // From the console the note lands at (0,64,0); the surrounding spaces are not kept, and
        // the second note on the same block replaces the first.
        assertEquals(1, t.run("lcdev note  first "));
        assertEquals(1, t.run("lcdev note second"));
        assertEquals(1, t.run(AT + "note inside"));
        JsonObject file = read(dir.resolve("world/lostcities_devtool/notes.json"));
        // The file groups notes by dimension id, so the workshop note made through the prefix sits
        // in its own list.
        assertEquals(JsonParser.parseString("[{x:0,y:64,z:0,text:'second'}]"), file.get("minecraft:overworld"));
        assertEquals(JsonParser.parseString("[{x:0,y:-63,z:32,text:'inside'}]"), file.get("lostcities_devtool:workshop"));
        // List only shows the dimension the command runs in, so the workshop note is not counted
        // here.
        assertEquals(1, ok(t.json("lcdev note list")).getAsJsonArray("notes").size());
        // Clear all with nothing left still succeeds and reports 0, while plain clear on an empty
        // block is a failure.
        assertEquals(1, ok(t.json("lcdev note clear all")).get("cleared").getAsInt());
        assertEquals(0, ok(t.json("lcdev note clear all")).get("cleared").getAsInt());
        assertEquals("There is no note on that block", failure(t.json("lcdev note clear")));
        assertEquals(1, ok(t.json(AT + "note list")).getAsJsonArray("notes").size());
    }

    @Test
    void schemListsReadsPlacesAndSaves() throws Exception {
        // Files are listed by name in sorted order.
        assertEquals("[hut.json, odd.json, wide.json]", ok(t.json("lcdev schem list")).getAsJsonArray("files").asList()
                .stream().map(f -> f.getAsJsonObject().get("file").getAsString()).toList().toString());
        // The counts expected for the hut, traced from HUT above; saving the placed hut later must
        // give the same counts.
        JsonObject counts = obj("{'minecraft:stone':8,'minecraft:oak_planks':8,'minecraft:oak_stairs':2,'minecraft:chest':1}");
        JsonObject info = ok(t.json("lcdev schem info hut.json"));
        assertEquals(counts, info.get("counts"));
        // Info also reports which plot row the file is meant for.
        assertEquals("building/1x1", info.get("row").getAsString());

        // With corner and y=3 the hut's origin is the plot corner raised by 3; nothing was there,
        // so nothing is cleared and no backup is written.
        JsonObject first = ok(t.json(AT + "schem place hut.json corner y=3"));
        String[] keys = {"placed", "cleared", "offset", "settings"};
        assertEquals(obj("{placed:19,cleared:0,offset:[0,3,0],settings:{cellars:0,floors:0}}"), pick(first, keys));
        assertFalse(first.has("backup"));
        // Without corner the 3-wide hut is centred in the 16-wide plot, (16 - 3) / 2 = 6 on x and
        // z; the earlier hut's 19 blocks are cleared first and backed up to the file named in
        // backup.
        JsonObject second = ok(t.json(AT + "schem place hut.json y=7 cellars=1"));
        assertEquals(obj("{placed:19,cleared:19,offset:[6,7,6],settings:{cellars:1,floors:0}}"), pick(second, keys));
        assertTrue(Files.isRegularFile(Path.of(second.get("backup").getAsString())));
        ServerLevel w = t.level("lostcities_devtool:workshop");
        // (0,-58,32) is the corner plank of the first hut's top layer (corner y -63, plus 3, plus
        // layer 2), which the second place cleared.
        assertTrue(w.m_8055_(new BlockPos(0, -58, 32)).m_60795_());
        // (6,-56,38) is the corner plus the offset (6,7,6): the bottom stone of the second hut.
        assertSame(Blocks.STONE, w.m_8055_(new BlockPos(6, -56, 38)).m_60734_());
        // Placing records the plot's settings and row in a per-plot file and keeps a baseline of
        // the plot, which diff compares with later.
        assertEquals(obj("{cellars:1,floors:0,row:'building/1x1'}"),
                read(dir.resolve("world/lostcities_devtool/plots/building_1x1_0.json")));
        assertTrue(Files.isRegularFile(dir.resolve("world/lostcities_devtool/baselines/building_1x1_0.schem")));
        assertEquals(1, t.run(AT + "schem save s1"));
        JsonObject saved = ok(t.json("lcdev schem info s1.schem"));
        assertEquals(counts, saved.get("counts"));
        // Save takes the whole plot, 16 by 16 and 10 high, not just the hut's bounding box.
        assertEquals(JsonParser.parseString("[16,10,16]"), saved.get("size"));
        // Saving over an existing file needs the replace option.
        assertEquals("There is already a file with that name", failure(t.json(AT + "schem save s1")));
        assertEquals(1, t.run(AT + "schem save s1 replace"));
        // With keep nothing is cleared, so the second hut's stone stays in place.
        assertEquals(0, ok(t.json(AT + "schem place hut.json keep corner")).get("cleared").getAsInt());
        assertSame(Blocks.STONE, w.m_8055_(new BlockPos(6, -56, 38)).m_60734_());
        // A part plot reports a height setting instead of cellars and floors.
        assertEquals(obj("{height:10}"), ok(t.json("lcdev at part/1x1/0 lcdev schem place hut.json y=7")).get("settings"));

        // Names that would lead out of the schematics folder are refused for both saving and
        // reading.
        assertEquals("That name leaves the schematics folder", failure(t.json(AT + "schem save \"../s1\"")));
        assertEquals("That name leaves the schematics folder", failure(t.json("lcdev schem info \"../x.json\"")));
        assertEquals("The file names blocks this game does not have", failure(t.json(AT + "schem place odd.json")));
        // With missing, the unknown block is skipped and only the stone is placed.
        assertEquals(1, ok(t.json(AT + "schem place odd.json missing")).get("placed").getAsInt());
        assertEquals("The building is larger than the plot", failure(t.json(AT + "schem place wide.json")));
        // An unknown trailing word is refused and not read as a file or a number.
        assertEquals("That is not an option", failure(t.json(AT + "schem place hut.json up")));
    }

    @Test
    void diffComparesThePlotWithItsBaselineAFileWithThePlotAndAFileWithABox() throws Exception {
        // Diff needs the baseline that schem place keeps, so it fails on an untouched plot.
        assertEquals("Nothing was kept to compare this plot with", failure(t.json(AT + "diff")));
        ok(t.json(AT + "schem place hut.json"));
        // Leaves a note at the plot corner, which diff reports with plot-relative coordinates
        // (0,0,0).
        t.run(AT + "note by the door");
        ServerLevel w = t.level("lostcities_devtool:workshop");
        // o is the hut's origin: corner (0,-63,32) plus the default offset (6,0,6); the chest sits
        // at o+(1,0,1), and clearing it changes its data but not its block.
        BlockPos o = new BlockPos(6, -63, 38);
        ((ChestBlockEntity) w.m_7702_(o.m_7918_(1, 0, 1))).clearContent();
        // o, a stone, becomes glass (a block change); the plank above it is replaced (counted as
        // removed); and o+(1,1,1), an air cell of the hut, becomes stone (added).
        w.m_7731_(o, Blocks.GLASS.m_49966_(), 18);
        w.m_7731_(o.m_7918_(0, 1, 0), Blocks.f_50016_.m_49966_(), 18);
        w.m_7731_(o.m_7918_(1, 1, 1), Blocks.STONE.m_49966_(), 18);
        // One change of each kind, matching the four edits above.
        JsonObject kinds = obj("{block:1,tag:1,removed:1,added:1}");

        JsonObject base = ok(t.json(AT + "diff"));
        assertEquals(kinds, base.get("byKind"));
        // The emptied chest is the one side effect.
        assertEquals(1, base.get("sideEffects").getAsInt());
        // The note's block is reported together with its text.
        assertEquals(JsonParser.parseString("[{x:0,y:0,z:0,text:'by the door',block:'minecraft:air'}]"), base.get("notes"));
        // The report is also written under views, in a folder named after the plot with slashes
        // turned into underscores.
        JsonObject file = read(dir.resolve("lostcities_devtool/views/building_1x1_0/diff.json"));
        assertEquals(kinds, file.get("byKind"));
        assertEquals(base.get("notes"), file.get("notes"));

        // Comparing a file with the plot finds the same four changes; name=f picks the views
        // folder.
        JsonObject onPlot = ok(t.json(AT + "diff hut.json name=f"));
        assertEquals(kinds, onPlot.get("byKind"));
        assertTrue(Files.isRegularFile(dir.resolve("lostcities_devtool/views/f/diff.json")));
        assertEquals("That is not an option", failure(t.json(AT + "diff hut.json up")));

        // Given a position, the file is compared with a box starting there, which is o; the views
        // folder defaults to the file name without its extension.
        JsonObject box = ok(t.json(AT + "diff hut.json 6 -63 38"));
        assertEquals(kinds, box.get("byKind"));
        // Cell 1 is the chest at (1,0,1) inside the box, a tag change flagged as opened.
        assertEquals(obj("{x:1,y:0,z:1,kind:'tag',sideEffect:'opened'}"),
                pick(box.getAsJsonArray("cells").get(1).getAsJsonObject(), "x", "y", "z", "kind", "sideEffect"));
        assertTrue(Files.isRegularFile(dir.resolve("lostcities_devtool/views/hut/diff.json")));
        // Names that would lead out of the views folder are refused.
        assertEquals("That name leaves the views folder", failure(t.json(AT + "diff hut.json 6 -63 38 name=../..")));
    }
}
