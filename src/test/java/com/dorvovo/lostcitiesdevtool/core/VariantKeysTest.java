/*
 * Tests the VariantKeys readers and rolls. asset, rotations and style read JSON and append one
 * readable problem per bad entry to the given list. They keep what is valid and return shared NONE
 * instances when nothing is declared. mix, unit and the pick methods must give stable results and
 * follow their weights. Each parse is preceded by clearing the list, because the readers only
 * append to it.
 */
package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VariantKeysTest {

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    void buildingKeysReportProblemsAndKeepWhatIsValid() {
        List<String> p = new ArrayList<>();
        // The string '90' raises no problem and counts as a turn, so only 45 is reported and the
        // weights are 1 for 0 and 90. Within the first skin `a`, factor -1 falls back to 1, and
        // `z`:3 and `keep` are dropped, but the skin itself is kept.
        VariantKeys.Asset a = VariantKeys.asset(json("{'rotations':[0,45,'90'],'skins':["
            + "{'name':'a','factor':-1,'map':{'x':'y','z':3},'keep':5},{'name':'a'},{'factor':2},7,"
            + "{'name':'b','palette':'p','commands':true}],"
            + "'skinmode':'mine','connections':'DEFAULT','group':' ','skinrules':[]}"), p);
        assertEquals(List.of("`rotations` holds 45; allowed are 0, 90, 180 and 270",
            "skin `a`: `factor` must be a number of 0 or more",
            "skin `a`: map entry `z` must name a block",
            "skin `a`: `keep` must be a list of names",
            "skin `a` is listed twice; the first is used",
            "a `skins` entry has no `name`",
            "a `skins` entry must be an object, not 7",
            "`skinmode` must be \"own\" or \"instance\", not \"mine\"",
            "`group` must be a name, not \" \"",
            "`skinrules` on a building must be true or false, not []"), p);
        assertArrayEquals(new float[] {1, 1, 0, 0}, a.rotations().weights());
        // Only the first `a` and `b` survive; `commands` true sets the first of the two trailing
        // flags.
        assertEquals(List.of(new VariantKeys.Skin("a", 1, null, Map.of("x", "y"), Set.of(), false, false),
            new VariantKeys.Skin("b", 1, "p", Map.of(), Set.of(), true, false)), a.skins());
        // `DEFAULT` adds no problem and reads as LOSTCITIES; the blank `group` leaves null, and
        // the rejected `skinrules` leaves the value true.
        assertEquals(VariantKeys.Connections.LOSTCITIES, a.connections());
        assertNull(a.group());
        assertTrue(a.skinRules());

        p.clear();
        VariantKeys.asset(json("{'connections':3}"), p);
        assertEquals(List.of("`connections` must be \"lostcities\", \"keep\" or \"settle\", not 3"), p);
        // object form: keys read as degrees, bad entries dropped
        p.clear();
        // Weights sit at index 0 to 3 for 0, 90, 180 and 270, so 90's weight 2 lands at index 1,
        // while -1, the unallowed 45 and 'x' each add one problem.
        VariantKeys.Rotations r = VariantKeys.rotations(json("{'90':2,'180':-1,'45':1,'270':'x'}"), p);
        assertArrayEquals(new float[] {0, 2, 0, 0}, r.weights());
        assertEquals(3, p.size(), p.toString());
        assertTrue(p.get(0).startsWith("`rotations` entry \"180\": -1 is not a turn"), p.get(0));
        // no turn at all, or not a list or object, is reported and reads as NONE
        for (String bad : new String[] {"[]", "{'0':0,'90':0}", "90"}) {
            p.clear();
            assertSame(VariantKeys.Rotations.NONE, VariantKeys.rotations(JsonParser.parseString(bad), p), bad);
            assertEquals(1, p.size(), bad);
        }
        // a building that declares nothing, or only the unturned facing, is NONE
        p.clear();
        assertSame(VariantKeys.Asset.NONE, VariantKeys.asset(json("{}"), p));
        assertSame(VariantKeys.Asset.NONE, VariantKeys.asset(json("{'rotations':{'0':3}}"), p));
        // An explicit `skinrules` false counts as declaring something, so this asset is not NONE;
        // none of these three parses adds a problem.
        assertNotSame(VariantKeys.Asset.NONE, VariantKeys.asset(json("{'skinrules':false}"), p));
        assertEquals(List.of(), p);
    }

    @Test
    void cityStyleKeysReportProblemsAndKeepWhatIsValid() {
        List<String> p = new ArrayList<>();
        // Rules are numbered from 1 in the messages. A rule that matches nothing is checked no
        // further, so rule 2 gets no `to` message. Rule 4 loses both of its targets and then also
        // reports that it has no `to`.
        VariantKeys.Style s = VariantKeys.style(json("{'selection':'random','multiselection':'deck','inherit':5,"
            + "'skinrules':[3,{'chars':['ab']},{'match':'minecraft:stone'},"
            + "{'chars':'#','to':[{'block':'x','factor':-1},{'foo':1}]},"
            + "{'match':['#minecraft:logs',4],'chars':'w','to':['minecraft:oak_planks',"
            + "{'block':'minecraft:birch_planks','factor':2}],'when':{'biomes':[],'minfloor':2.7,'buildings':'house'}}]}"), p);
        assertEquals(List.of("`selection` must be \"default\" or \"norepeat\", not \"random\"",
            "skin rule 1 must be an object",
            "skin rule 2: `chars` entry \"ab\" is not one character",
            "skin rule 2 matches nothing: give `match` (blocks, states, #tags) or `chars`",
            "skin rule 3 has no `to`",
            "skin rule 4: a `to` entry needs a `block` and a `factor` of 0 or more",
            "skin rule 4: a `to` entry must be a block or {block, factor}",
            "skin rule 4 has no `to`",
            "skin rule 5: `match` holds 4, which is not a name",
            "skin rule 5: `when.biomes` must be a matcher object (if_any, if_all, excluding)"), p);
        assertNull(s.selection());
        assertEquals("deck", s.multiselection());
        // `multiselection` is taken as given, and `inherit` 5 becomes null without adding a
        // problem.
        assertNull(s.inherit());
        // Only rule 5 survives. It keeps the tag match without 4 and gives the string target
        // factor 1. The rejected `when.biomes` leaves the fourth field null, `minfloor` 2.7 is
        // kept as 2, and the next bound stays Integer.MAX_VALUE.
        assertEquals(List.of(new VariantKeys.Rule(List.of("#minecraft:logs"), Set.of('w'),
            List.of(new VariantKeys.Target("minecraft:oak_planks", 1), new VariantKeys.Target("minecraft:birch_planks", 2)),
            null, 2, Integer.MAX_VALUE, Set.of("house"), Set.of())), s.rules());

        p.clear();
        VariantKeys.Style bad = VariantKeys.style(json("{'skinrules':'x'}"), p);
        assertEquals(List.of("`skinrules` on a city style must be a list of rules"), p);
        assertEquals(List.of(), bad.rules());
        assertSame(VariantKeys.Style.NONE, VariantKeys.style(json("{}"), p));
    }

    @Test
    void rollsAreStableSpreadAndFollowTheWeights() {
        assertEquals(VariantKeys.mix(7, 1, 2), VariantKeys.mix(7, 1, 2));
        assertNotEquals(VariantKeys.mix(7, 1, 2), VariantKeys.mix(7, 2, 1));
        // one bit of one part changes about half the bits
        int flipped = Long.bitCount(VariantKeys.mix(7, 1, 2) ^ VariantKeys.mix(7, 1, 3));
        // 2 and 3 differ in a single bit, so the two results compared here come from inputs one
        // bit apart.
        assertTrue(flipped > 16 && flipped < 48, "flipped " + flipped);
        assertNotEquals(VariantKeys.name("ab"), VariantKeys.name("ba"));
        assertEquals(0.0, VariantKeys.unit(0));
        // With all 64 bits set, unit gives 1 - 2^-53, the largest double below 1, so unit never
        // reaches 1.
        assertEquals(1 - 0x1.0p-53, VariantKeys.unit(-1));

        float[] w = {1, 0, 3, 0};
        // The weights total 4, so a roll times 4 below 1 picks index 0, and from 1 up picks index
        // 2. For example, 0.2499 gives 0.9996 and index 0, while 0.25 gives exactly 1 and index 2.
        // A roll of 1.0 still lands on 2, never on the zero-weight index 3.
        assertEquals(List.of(0, 0, 2, 2, 2), List.of(VariantKeys.pickWeighted(w, 0), VariantKeys.pickWeighted(w, 0.2499),
            VariantKeys.pickWeighted(w, 0.25), VariantKeys.pickWeighted(w, 0.9999), VariantKeys.pickWeighted(w, 1.0)));
        assertEquals(1, VariantKeys.pickWeighted(new float[] {-5, 2}, 0));
        assertEquals(0, VariantKeys.pickWeighted(new float[] {0, 0}, 0.7));
        assertEquals(2, new VariantKeys.Rotations(w).pick(0.5));
        assertNull(VariantKeys.pickSkin(List.of(), 0.5));
        VariantKeys.Skin never = new VariantKeys.Skin("never", 0, null, Map.of(), Set.of(), false, false);
        VariantKeys.Skin always = new VariantKeys.Skin("always", 1, null, Map.of(), Set.of(), false, false);
        assertSame(always, VariantKeys.pickSkin(List.of(never, always), 0));

        // over many seeded rolls, each index comes up in proportion to its weight
        int[] count = new int[4];
        // Index 2 holds 3 of the 4 weight, so about 30000 of the 40000 hits are expected, within
        // 400; zero-weight indices must never come up.
        for (int i = 0; i < 40000; i++) count[VariantKeys.pickWeighted(w, VariantKeys.unit(VariantKeys.mix(42, i)))]++;
        assertEquals(0, count[1] + count[3]);
        assertEquals(0.75, count[2] / 40000.0, 0.01);
    }
}
