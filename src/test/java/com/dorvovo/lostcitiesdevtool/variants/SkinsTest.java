/*
 * Unit tests for Skins without a server. compile turns a skin's block map and keep list into a
 * lookup applied per char and block state. rules parses a style's skinrules into filters on char,
 * block, floor, building set and biome, plus a weighted pick of targets.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.core.VariantKeys;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SkinsTest {

    @Test
    void aCompiledSkinKeepsCharsAndBlocksAndTheFirstKeyWins() {
        // Insertion order matters: the first matching key wins, so the half=top stairs key is
        // tried before plain oak_stairs.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("minecraft:oak_stairs[half=top]", "minecraft:stone_stairs");
        map.put("minecraft:oak_stairs", "minecraft:bricks");
        map.put("minecraft:nope", "minecraft:stone");
        map.put("minecraft:stone", "minecraft:nope2");
        map.put("minecraft:oak_planks", "minecraft:bricks");
        map.put("minecraft:glass_pane", "minecraft:bricks");
        map.put("minecraft:glass", "minecraft:bricks");
        // The keep list mixes char Q, a block id and an unparsable id; glass still maps below, and
        // the unparsable entry is not listed in unknown.
        Skins.Compiled c = Skins.compile(new VariantKeys.Skin("s", 1, null, map, Set.of("Q", "minecraft:glass_pane", "minecraft:glass[x"), false, false));
        // Unknown ids are listed in map order, from keys and values alike.
        assertEquals(List.of("minecraft:nope", "minecraft:nope2"), c.unknown);
        // Half=top stairs carry facing and half into stone_stairs, while stairs without half take
        // the default bottom and fall to the plain key. Stone stays because its target nope2 is
        // unknown.
        String[][] cases = {{"P", "minecraft:oak_planks", "minecraft:bricks"}, {"Q", "minecraft:oak_planks", "minecraft:oak_planks"},
            {"S", "minecraft:oak_stairs[half=top,facing=west]", "minecraft:stone_stairs[facing=west,half=top,shape=straight,waterlogged=false]"},
            {"S", "minecraft:oak_stairs[facing=west]", "minecraft:bricks"}, {"#", "minecraft:stone", "minecraft:stone"},
            {"g", "minecraft:glass_pane[north=true]", "minecraft:glass_pane[east=false,north=true,south=false,waterlogged=false,west=false]"},
            {"g", "minecraft:glass", "minecraft:bricks"}};
        for (String[] k : cases) assertEquals(k[2], BlockStateParser.m_116769_(c.apply(k[0].charAt(0), States.state(k[1]))), k[1]);
    }

    @Test
    void rulesFilterByCharsMatchFloorsBuildingsAndBiomes() {
        List<String> problems = new ArrayList<>();
        List<Skins.Rule> r = Skins.rules(VariantKeys.style(JsonParser.parseString("{'skinrules':["
            + "{'chars':['a'],'match':['minecraft:nope','#minecraft:logs','minecraft:stone'],'to':'x','when':{'minfloor':0,'maxfloor':2}},"
            + "{'match':'minecraft:nope','to':'x','when':{'buildings':['b','g'],'excluding':['ex']}},"
            + "{'chars':'a','to':[{'block':'x','factor':1},{'block':'y','factor':0},{'block':'z','factor':3}],'when':{'biomes':{}}}]}")
            .getAsJsonObject(), problems).rules());
        // Ids that name no block, like minecraft:nope, raise no problem here.
        assertEquals(List.of(), problems);
        var stone = States.state("minecraft:stone");
        assertTrue(r.get(0).matches('a', stone));
        assertFalse(r.get(0).matches('b', stone));
        assertFalse(r.get(0).matches('a', States.state("minecraft:dirt")));
        assertFalse(r.get(1).matches('a', stone));
        assertTrue(r.get(2).matches('a', States.state("minecraft:dirt")));
        // Rule 0's floors run 0 to 2 inclusive; rule 2 has no floor bounds, so any int passes.
        assertEquals(List.of(false, true, true, false), List.of(r.get(0).floor(-1), r.get(0).floor(0), r.get(0).floor(2), r.get(0).floor(3)));
        assertTrue(r.get(2).floor(Integer.MIN_VALUE) && r.get(2).floor(Integer.MAX_VALUE));
        // A building filter needs at least one listed building (b or g) and none excluded.
        assertTrue(r.get(1).building(Set.of("a", "g")));
        assertFalse(r.get(1).building(Set.of("g", "ex")));
        assertFalse(r.get(1).building(Set.of("a")));
        assertTrue(r.get(0).building(Set.of("a")));
        // A rule without a biome filter matches even with null arguments; an empty biomes object
        // doesn't.
        assertTrue(r.get(0).biome(null, null));
        assertFalse(r.get(2).biome(null, null));
        // Weights 1, 0, 3 total 4: 0 falls in x's first quarter; 0.25 is past it and skips y's
        // empty share to z; 0.999 is z.
        assertEquals(List.of("x", "z", "z"), List.of(r.get(2).target(0), r.get(2).target(0.25), r.get(2).target(0.999)));
    }
}
