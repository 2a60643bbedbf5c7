/*
 * Feeds small sets of Lost Cities asset files, given as JSON of kind to id to file, through
 * CrossChecks.run and checks the findings it returns. Each test covers one check: multibuildings
 * larger than a world style's area, chunk buildings with no part for a level, building palette
 * characters shared with style palettes, and parts that are not 16 by 16 in buildings that turn.
 * Ids without a namespace are read as lostcities ones, and a finding names its file as
 * namespace:lostcities/kind/path.json. Findings come back in a fixed order, which the tests index
 * into.
 */
package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

class CrossChecksTest {

    /** {kind: {id: file}} run through every check */
    static List<Finding> run(String json) {
        // LinkedHashMap keeps the order of the JSON, which the order of findings depends on.
        Map<String, Map<String, JsonObject>> byKind = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> k : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            Map<String, JsonObject> ids = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : k.getValue().getAsJsonObject().entrySet())
                ids.put(e.getKey(), e.getValue().getAsJsonObject());
            byKind.put(k.getKey(), ids);
        }
        return CrossChecks.run(new CrossChecks.Assets(byKind));
    }

    /** a palette file's list of characters */
    static String pal(String chars) {
        // Builds a palette file that gives each character stone.
        List<String> list = new ArrayList<>();
        for (char c : chars.toCharArray()) list.add("{'char':'" + c + "','block':'minecraft:stone'}");
        return "{'palette':[" + String.join(",", list) + "]}";
    }

    static void assertFinding(Finding f, Finding.Severity severity, String file, String... parts) {
        assertEquals(severity, f.severity(), f.toString());
        assertEquals(file, f.file());
        // A part may appear in either the message or the suggested fix.
        for (String p : parts) assertTrue(f.message().contains(p) || f.fix().contains(p), p + " in " + f);
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void multibuildingsLargerThanTheAreaAreErrors() {
        // The citystyles child and base inherit from each other; the timeout fails the test if
        // that loop is not stopped.
        List<Finding> out = run("{'worldstyles':{"
            + "'lostcities:ws':{'multisettings':{'areasize':2},'citystyles':[{'citystyle':'child'},{'citystyle':'base'}]},"
            + "'lostcities:wide':{'citystyles':[{'citystyle':'lostcities:base'}]}},"
            + "'citystyles':{'lostcities:child':{'inherit':'base','selectors':{'multibuildings':[{'value':'fits'}]}},"
            + "'lostcities:base':{'inherit':'child','selectors':{'multibuildings':[{'value':'big'},{'value':'turned'},{'value':'huge'}]}}},"
            + "'multibuildings':{'lostcities:fits':{'dimx':2,'dimz':2},'lostcities:big':{'dimx':3,'dimz':1},"
            + "'lostcities:turned':{'dimx':1,'dimz':3,'rotations':[0,90]},'lostcities:huge':{'dimx':11,'dimz':1}}}");
        // inherit loop ends, each multibuilding once per world style, areasize 10 by default
        assertEquals(4, out.size(), out.toString());
        Finding.Severity e = Finding.Severity.ERROR;
        // big is 3 by 1 and ws allows 2; the fix asks for an areasize of at least 3.
        assertFinding(out.get(0), e, "lostcities:lostcities/multibuildings/big.json",
            "is 3 by 1 chunks, larger than world style lostcities:ws's areasize of 2", "at least 3");
        // turned is 1 by 3 but rotates 90 degrees, so it can take up 3 by 3.
        assertFinding(out.get(1), e, "lostcities:lostcities/multibuildings/turned.json", "(turned, up to 3 by 3)");
        assertFinding(out.get(2), e, "lostcities:lostcities/multibuildings/huge.json", "areasize of 2");
        // wide has no multisettings and so uses areasize 10, which only huge (11) exceeds; huge is
        // reached from ws through both city styles but reported once per world style.
        assertFinding(out.get(3), e, "lostcities:lostcities/multibuildings/huge.json",
            "world style lostcities:wide's areasize of 10", "at least 11");
    }

    @Test
    void chunkBuildingsNeedAPartForEveryLevelOfTheFirstChunksCount() {
        // The first chunk of each multibuilding sets the height the others must cover: a is 2
        // floors, deep is 1 floor and 1 cellar, override is 1 to 2 floors with overrideFloors.
        List<Finding> out = run("{'multibuildings':{"
            + "'lostcities:m':{'buildings':[['a','ok','gap'],['gap','odd','a']]},"
            + "'lostcities:n':{'buildings':[['deep','flat']]},"
            + "'lostcities:r':{'buildings':[['ranged','gap']]},"
            + "'lostcities:o':{'buildings':[['override','short']]}},"
            + "'buildings':{'lostcities:a':{'minfloors':2,'maxfloors':2},"
            + "'lostcities:ok':{'parts':[{'part':'p','floor':0},{'part':'p','range':'1,1'},{'part':'p','top':true}]},"
            + "'lostcities:gap':{'parts':[{'part':'p','ground':true},{'part':'p','range':'1,2','top':false}]},"
            + "'lostcities:odd':{'parts':[{'part':'p','floor':5,'condition':'x'}]},"
            + "'lostcities:deep':{'minfloors':1,'maxfloors':1,'mincellars':1,'maxcellars':1},"
            + "'lostcities:flat':{'parts':[{'part':'p','cellar':false}]},"
            + "'lostcities:ranged':{'minfloors':1,'maxfloors':3},"
            + "'lostcities:override':{'minfloors':1,'maxfloors':2,'overrideFloors':true},"
            + "'lostcities:short':{'parts':[{'part':'p','floor':0},{'part':'p','floor':1}]}}}");
        // a range of floors without overrideFloors fixes nothing, so r has no finding
        assertEquals(3, out.size(), out.toString());
        Finding.Severity e = Finding.Severity.ERROR;
        // gap covers level 0 with ground and levels 1 to 2 with its range, but top false leaves
        // out level 2, the top; gap appears twice in m yet is reported once, and ok, covering 0, 1
        // and the top, gives nothing.
        assertFinding(out.get(0), e, "lostcities:lostcities/multibuildings/m.json",
            "chunk building lostcities:gap has no part for level 2 of a building 2 floors tall",
            "lostcities:a's 2 floors and 0 cellars");
        // Cellars are negative levels, and flat's only part excludes cellars, leaving level -1
        // bare.
        assertFinding(out.get(1), e, "lostcities:lostcities/multibuildings/n.json",
            "lostcities:flat has no part for level -1 of a building 1 floors tall", "1 floors and 1 cellars");
        // With overrideFloors the most floors, 2, counts, and short only has floors 0 and 1.
        assertFinding(out.get(2), e, "lostcities:lostcities/multibuildings/o.json",
            "lostcities:short has no part for level 2 of a building 2 floors tall", "1 to 2 floors");
    }

    @Test
    void buildingCharactersSharedWithStylePalettesWarn() {
        // town inherits the style of base, whose random palettes together give '#' and a to p.
        List<Finding> out = run("{'citystyles':{'lostcities:town':{'inherit':'base','selectors':{'buildings':["
            + "{'value':'mod:house'},{'value':'mod:free'},{'value':'own'},{'value':'mod:many'}]}},"
            + "'lostcities:base':{'style':'st'}},"
            + "'styles':{'lostcities:st':{'randompalettes':[[{'palette':'common'}],[{'palette':'more'}]]}},"
            + "'palettes':{'lostcities:common':" + pal("#abcdefgh") + ",'lostcities:more':" + pal("ijklmnop")
            + ",'mod:ref':" + pal("a") + "},"
            + "'buildings':{'mod:house':{'palette':" + pal("#z") + ",'refpalette':'mod:ref'},"
            + "'mod:free':{'palette':" + pal("z") + "},'lostcities:own':{'palette':" + pal("#") + "},"
            + "'mod:many':{'palette':" + pal("cdefghijklmnop") + "}}}");
        // lostcities buildings are never warned about; at most 12 characters are listed
        assertEquals(2, out.size(), out.toString());
        Finding.Severity w = Finding.Severity.WARN;
        // house shares '#' through its own palette and 'a' through its refpalette; free shares
        // nothing, and own is a lostcities building, so neither is reported.
        assertFinding(out.get(0), w, "mod:lostcities/buildings/house.json",
            "its palette gives 2 characters the style palettes of its city styles also give ('#' 'a');");
        // many shares all 14 of its characters, of which 12 are listed before the dots.
        assertFinding(out.get(1), w, "mod:lostcities/buildings/many.json",
            "gives 14 characters the style palettes of its city styles also give "
            + "('c' 'd' 'e' 'f' 'g' 'h' 'i' 'j' 'k' 'l' 'm' 'n' ...);");
    }

    @Test
    void partsNotSixteenSquareInTurningBuildingsWarnOnce() {
        // small appears in both b and c but is warned about once; full has no sizes, and still
        // only rotates 0, so neither gives a finding.
        List<Finding> out = run("{'buildings':{"
            + "'lostcities:b':{'rotations':[0,90],'parts':[{'part':'small'},{'part':'full'}],'parts2':[{'part':'deep'}]},"
            + "'lostcities:c':{'parts':[{'part':'small'},{'part':'wide'}]},"
            + "'lostcities:still':{'rotations':[0],'parts':[{'part':'still'}]}},"
            + "'multibuildings':{'lostcities:m':{'rotations':{'0':1,'180':1},'buildings':[['c']]}},"
            + "'parts':{'lostcities:small':{'xsize':8,'zsize':8},'lostcities:full':{},"
            + "'lostcities:deep':{'xsize':16,'zsize':4},'lostcities:wide':{'xsize':20,'zsize':16},"
            + "'lostcities:still':{'xsize':3}}}");
        assertEquals(3, out.size(), out.toString());
        Finding.Severity w = Finding.Severity.WARN;
        // Warnings name the part file and the first building found to turn with it.
        assertFinding(out.get(0), w, "lostcities:lostcities/parts/small.json", "is 8 by 8 and lostcities:b turns");
        assertFinding(out.get(1), w, "lostcities:lostcities/parts/deep.json", "is 16 by 4 and lostcities:b turns");
        // wide is warned about under lostcities:c, which turns here though it lists no rotations
        // of its own.
        assertFinding(out.get(2), w, "lostcities:lostcities/parts/wide.json", "is 20 by 16 and lostcities:c turns");
    }
}
