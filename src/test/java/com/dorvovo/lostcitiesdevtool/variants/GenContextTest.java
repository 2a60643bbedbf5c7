/*
 * Drives GenContext directly against a started server. It first finds a chunk outside any city and
 * shows that no context is made when nothing is declared. It then installs hand-built variant
 * instances on that chunk's BuildingInfo. It checks how a block passes through the multibuilding
 * skin, then the building skin, then the first applicable style rule, and how part palettes,
 * command text and part-skin picks follow.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.dorvovo.lostcitiesdevtool.core.VariantKeys;
import com.dorvovo.lostcitiesdevtool.core.VariantKeys.Skin;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GenContextTest {

    static String str(BlockState s) {
        return BlockStateParser.m_116769_(s);
    }

    @Test
    void partsFollowTheBuildingSkinAndBlocksGoThroughMultiThenBuildingSkinThenTheFirstRule(@TempDir Path dir) throws Exception {
        SkinsJobTest.pack(dir);
        TestServer.asset(dir, "lostcities", "parts", "pb.json", "{'xsize':1,'zsize':1,'slices':[['#']],'skins':[{'name':'plain'}]}");
        TestServer.asset(dir, "lostcities", "parts", "pk.json", "{'xsize':1,'zsize':1,'slices':[['#']],'connections':'keep'}");
        try (TestServer s = TestServer.start(dir, 5)) {
            ServerLevel l = s.host.server().overworld();
            IDimensionInfo dim = Registration.LOSTCITY_FEATURE.get().getDimensionInfo(l);
            BuildingInfo info = null;
            // Walks chunks x = 0, 1, 2 along z = 0 until one is not a city; the body runs at least
            // once because info starts null.
            for (int x = 0; info == null || info.isCity; x++) info = BuildingInfo.getBuildingInfo(new ChunkCoord(dim.getType(), x, 0), dim);
            // nothing declared outside a city: a plain part, or one with a base skin only, is left to Lost Cities
            assertNull(GenContext.of(info, part(l, "cellar"), 64));
            assertNull(GenContext.of(info, part(l, "pb"), 64));
            // A part declaring connections keep still gets a context outside a city; at height 63
            // its floor reads -1.
            GenContext kept = GenContext.of(info, part(l, "pk"), 63);
            assertEquals(VariantKeys.Connections.KEEP, kept.connections);
            assertEquals(-1, kept.floor);

            // Blue turns planks into stone bricks, and red goes on from there and keeps char Q;
            // only red has the next-to-last flag set, and only red's map reaches the command text
            // below.
            Skin multi = new Skin("blue", 1, null, Map.of("oak_planks", "stone_bricks"), Set.of(), false, false);
            Skin red = new Skin("red", 1, "t", Map.of("stone_bricks", "bricks", "oak_stairs", "stone_stairs"), Set.of("Q"), true, false);
            List<String> problems = new ArrayList<>();
            // Three rules on bricks: the first only up to floor 0, the second always, the third
            // also on glass.
            List<Skins.Rule> rules = Skins.rules(VariantKeys.style(JsonParser.parseString("{'skinrules':["
                + "{'match':'bricks','to':'x','when':{'maxfloor':0}},{'match':'bricks','to':'x'},{'match':['bricks','glass'],'to':'x'}]}").getAsJsonObject(), problems).rules());
            ((VariantHolder) info).lostcitiesdevtool$setVariant(new GenContext.Instance(1, 0, 0, "red", multi, red, rules,
                new String[] {"dirt", "glass", "iron_bars"}, "", null, true));
            GenContext ctx = GenContext.of(info, part(l, "p1"), 70);
            BlockState planks = States.state("oak_planks");
            // P: oak planks become stone bricks by blue, then bricks by red, then glass, the
            // Instance array's entry for the second rule, since the first rule stops at floor 0.
            assertEquals("minecraft:glass", str(ctx.map('P', planks)));
            // Q is kept by red, so only blue applies, and no rule matches stone bricks.
            assertEquals("minecraft:stone_bricks", str(ctx.map('Q', planks)));
            // the part's red skin palette goes over the building skin's
            assertEquals("minecraft:cobblestone", str(ctx.palette(part(l, "p1")).get('#')));
            // The palette is not skinned: P is still the drawn oak planks.
            assertEquals("minecraft:oak_planks", str(ctx.palette(part(l, "p1")).get('P')));
            // The command turns a quarter (~1 ~ ~ to ~ ~ ~1, north to east) and follows red's map
            // only, so stone bricks become bricks while oak_planks is not touched by blue.
            assertEquals("clone ~ ~ ~1 minecraft:stone_stairs[facing=east] minecraft:bricks minecraft:oak_planks",
                ctx.command("clone ~1 ~ ~ minecraft:oak_stairs[facing=north] minecraft:stone_bricks minecraft:oak_planks"));

            ((VariantHolder) info).lostcitiesdevtool$setVariant(new GenContext.Instance(0, 0, 0, "blue", null, null, List.of(),
                new String[0], "", null, true));
            // With blue as the building skin, p1, whose only skin is red, gets no part skin; p2,
            // with skinmode own, picks y because x weighs 0.
            assertNull(GenContext.of(info, part(l, "p1"), 64).partSkin);
            assertEquals("y", GenContext.of(info, part(l, "p2"), 64).partSkin.name());
        }
    }

    static IBuildingPart part(ServerLevel l, String name) {
        return AssetRegistries.PARTS.get(l, name);
    }
}
