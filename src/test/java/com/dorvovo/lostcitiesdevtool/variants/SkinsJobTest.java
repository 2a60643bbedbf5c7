/*
 * Builds a small asset pack of palettes, parts, buildings, a multibuilding and a city style with
 * skin rules, then generates a seed 5 world. It checks one sample per building through the JSON of
 * the lcdev verify command: block counts plus the command text stored in command blocks.
 * GenContextTest reuses pack.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SkinsJobTest {

    /** b1 (skinned), b3 (plain), multibuilding m of b1 and b2; parts "PQS#gK" */
    static void pack(Path dir) throws IOException {
        // Each row is folder, name and JSON of one asset; the style picks b1, b3 and m, and its
        // rules test floors, buildings, chars with weights and biomes.
        String[][] files = {
            {"palettes", "t", "{'palette':[{'char':'P','block':'oak_planks'},{'char':'Q','block':'oak_planks'},{'char':'#','block':'stone'},"
                + "{'char':'S','block':'oak_stairs[facing=east]'},{'char':'g','block':'glass'},"
                + "{'char':'K','block':'command_block','nbt':'{Command:\"setblock ~1 ~ ~ minecraft:oak_planks\"}'}]}"},
            {"palettes", "alt", "{'palette':[{'char':'#','block':'cobblestone'}]}"},
            {"parts", "p1", "{'xsize':6,'zsize':1,'slices':[['PQS#gK']],'skins':[{'name':'red','palette':'alt'}]}"},
            {"parts", "p2", "{'xsize':6,'zsize':1,'slices':[['PQS#gK']],'skinmode':'own','skins':[{'name':'x','factor':0,"
                + "'map':{'stone':'dirt'}},{'name':'y','map':{'oak_stairs':'stone_stairs'}}]}"},
            {"buildings", "b1", "{'minfloors':1,'maxfloors':1,'parts':[{'part':'p1'}],'refpalette':'t','skins':[{'name':'red',"
                + "'map':{'oak_planks':'bricks'},'keep':['Q'],'commands':true}]}"},
            {"buildings", "b2", "{'parts':[{'part':'p2'}],'refpalette':'t','skins':[{'name':'blue','map':{'glass':'glass_pane'}}]}"},
            {"buildings", "b3", "{'minfloors':0,'maxfloors':0,'parts':[{'part':'p1'}],'refpalette':'t'}"},
            {"multibuildings", "m", "{'dimx':2,'dimz':1,'buildings':[['b1'],['b2']],'skins':[{'name':'blue',"
                + "'map':{'oak_planks':'stone_bricks'},'final':true}]}"},
            {"citystyles", "standard", "{'style':'standard','selectors':{'buildings':[{'factor':1,'value':'b1'},{'factor':1,'value':'b3'}],"
                + "'multibuildings':[{'factor':1,'value':'m'}]},'skinrules':["
                + "{'match':'cobblestone','to':'dirt','when':{'minfloor':1}},"
                + "{'match':'glass','to':'iron_bars','when':{'buildings':['lostcities:b3']}},"
                + "{'chars':['g'],'to':[{'block':'glass','factor':0},'glass_pane'],"
                + "'when':{'biomes':{'if_any':['minecraft:plains']},'excluding':['lostcities:b3']}},"
                + "{'match':'oak_stairs','to':'bricks','when':{'biomes':{'excluding':['minecraft:plains']}}}]}"}};
        for (String[] f : files) TestServer.asset(dir, "lostcities", f[0], f[1] + ".json", f[2]);
    }

    @Test
    void skinsAndStyleRulesShapeWhatIsGenerated(@TempDir Path dir) throws IOException {
        pack(dir);
        try (TestServer s = TestServer.start(dir, 5)) {
            // Runs verify with samples=1 and reads its data object, which lists each building kind
            // with its samples.
            JsonObject data = s.json("lcdev verify 8 samples=1").getAsJsonObject("data");
            // b1: its skin (keep Q, commands), the part following it (alt), rules by floor, chars, weight, biome
            JsonObject b1 = sample(data, "buildings", "lostcities:b1");
            assertEquals("red", b1.get("skin").getAsString());
            // P's oak_planks become bricks and Q stays as kept, while S stays oak_stairs. # comes
            // from alt as cobblestone, and one of the two turns to dirt by the floor rule. g
            // becomes glass_pane because glass weighs 0.
            assertCounts("bricks:2,oak_planks:2,oak_stairs:2,cobblestone:1,dirt:1,glass_pane:2,command_block:2", b1);
            // Red sets commands, so the stored command's oak_planks becomes bricks.
            assertEquals("setblock ~1 ~ ~ minecraft:bricks", command(s, b1));
            // b3: no skin of its own, so the part draws its own; a rule for b3 only, one excluding it
            assertCounts("oak_planks:2,oak_stairs:1,cobblestone:1,iron_bars:1,command_block:1",
                sample(data, "buildings", "lostcities:b3"));
            // m: its final skin stops the rules; b2 wears its skin of the same name, p2 its own pick
            JsonObject m = sample(data, "multibuildings", "lostcities:m");
            assertEquals("blue", m.get("skin").getAsString());
            // The final skin keeps the rules off, so p1's glass and stone stay. b2's blue turns
            // p2's glass into glass_pane, and p2's y skin turns its stairs into stone_stairs.
            assertCounts("stone_bricks:8,stone:4,glass:2,glass_pane:2,oak_stairs:2,stone_stairs:2,command_block:4", m);
            // Blue doesn't set commands, so the command keeps oak_planks.
            assertEquals("setblock ~1 ~ ~ minecraft:oak_planks", command(s, m));
        }
    }

    /**
     * Returns the first sample of the entry with this id in data's array for kind; fail throws, so
     * its value is never really returned.
     */
    static JsonObject sample(JsonObject data, String kind, String id) {
        for (var e : data.getAsJsonArray(kind))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject().getAsJsonArray("samples").get(0).getAsJsonObject();
        return fail(id + " not in " + data);
    }

    static void assertCounts(String counts, JsonObject sample) {
        JsonObject want = new JsonObject();
        // Each "name:count" pair gets the minecraft: prefix; JsonObject equality ignores member
        // order, but any missing or extra block fails.
        for (String c : counts.split(",")) want.addProperty("minecraft:" + c.split(":")[0], Integer.parseInt(c.split(":")[1]));
        assertEquals(want, sample.get("counts"), sample.toString());
    }

    static String command(TestServer s, JsonObject sample) {
        // K is the sixth char of "PQS#gK", so floor 0's command block sits at height 64, x offset
        // 5 in the sample's chunk.
        BlockPos at = new BlockPos(sample.get("chunkX").getAsInt() * 16 + 5, 64, sample.get("chunkZ").getAsInt() * 16);
        return s.host.server().overworld().m_7702_(at).m_187482_().m_128461_("Command");
    }
}
