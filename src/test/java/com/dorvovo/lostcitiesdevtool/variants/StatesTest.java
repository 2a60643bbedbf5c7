/*
 * Tests how States turns block states by quarter turns, carries properties into a replacement
 * block and rewrites states inside command text. It also covers VariantKeys.turnCommandGeometry,
 * which turns coordinates and yaw. Block tags can stop a state from turning.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.core.VariantKeys;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatesTest {

    /**
     * Serializes the state parsed from state after turning it q quarters.
     */
    static String turned(String state, int q) {
        return BlockStateParser.m_116769_(States.turn(States.state(state), q));
    }

    @Test
    void statesTurnByTheirPropertyNamesUnlessTagged() {
        BlockState stairs = States.state("minecraft:oak_stairs[facing=east,half=top]");
        // Four quarters return the very same instance.
        assertSame(stairs, States.turn(stairs, 4));
        // A quarter goes east to south, and -1 goes east to north; the output lists every
        // property, defaults included.
        assertEquals("minecraft:oak_stairs[facing=south,half=top,shape=straight,waterlogged=false]", turned("minecraft:oak_stairs[facing=east,half=top]", 1));
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]", turned("minecraft:oak_stairs[facing=east]", -1));
        // Axis swaps x and z on odd turns and leaves y alone.
        assertEquals("minecraft:oak_log[axis=z]", turned("minecraft:oak_log[axis=x]", 3));
        assertEquals("minecraft:oak_log[axis=x]", turned("minecraft:oak_log[axis=x]", 2));
        assertEquals("minecraft:oak_log[axis=y]", turned("minecraft:oak_log[axis=y]", 1));
        // Sign rotation has 16 steps, so a quarter adds 4: 14 + 4 = 18, which wraps to 2.
        assertEquals("minecraft:oak_sign[rotation=2,waterlogged=false]", turned("minecraft:oak_sign[rotation=14]", 1));
        // Side values move with the turn: north and south become east and west after three
        // quarters, and wall heights move the same way.
        assertEquals("minecraft:oak_fence[east=true,north=false,south=false,waterlogged=false,west=true]",
            turned("minecraft:oak_fence[north=true,south=true]", 3));
        assertEquals("minecraft:cobblestone_wall[east=low,north=none,south=tall,up=true,waterlogged=false,west=none]",
            turned("minecraft:cobblestone_wall[north=low,east=tall]", 1));
        // Tags oak stairs with KEEP_FACING and oak fence with TURN_FACING; the finally unbinds
        // them so later tests see no tags.
        BuiltInRegistries.f_256975_.bindTags(Map.of(States.KEEP_FACING, List.of(Blocks.OAK_STAIRS), States.TURN_FACING, List.of(Blocks.OAK_FENCE)));
        try {
            assertSame(stairs, States.turn(stairs, 1));
            // Under TURN_FACING, a fence's sides stay put: north=true is still north after a
            // quarter.
            assertEquals("minecraft:oak_fence[east=false,north=true,south=false,waterlogged=false,west=false]", turned("minecraft:oak_fence[north=true]", 1));
        } finally {
            BuiltInRegistries.f_256975_.bindTags(Map.of());
        }
    }

    @Test
    void replaceCarriesTheSharedPropertiesAndNamedOnesWin() {
        BlockState from = States.state("minecraft:oak_stairs[facing=east,half=top]");
        // Shared properties (facing, half) carry over, ones named in the target win, and the rest
        // take defaults; stone shares none.
        String[][] cases = {
            {"minecraft:stone_stairs", "minecraft:stone_stairs[facing=east,half=top,shape=straight,waterlogged=false]"},
            {"minecraft:stone_stairs[half=bottom]", "minecraft:stone_stairs[facing=east,half=bottom,shape=straight,waterlogged=false]"},
            {"minecraft:oak_stairs[facing=west]", "minecraft:oak_stairs[facing=west,half=top,shape=straight,waterlogged=false]"},
            {"minecraft:stone", "minecraft:stone"}};
        for (String[] c : cases) assertEquals(c[1], BlockStateParser.m_116769_(States.replace(from, c[0])), c[0]);
        // The same block without properties, or an unknown block, gives back the source instance.
        assertSame(from, States.replace(from, "minecraft:oak_stairs"));
        assertSame(from, States.replace(from, "minecraft:no_such_block"));
    }

    @Test
    void commandsTurnAndFollowSkins() {
        // Only states turn; coordinates stay as written.
        assertEquals("setblock ~ ~ ~ minecraft:oak_stairs[facing=east] replace",
            States.turnCommandStates("setblock ~ ~ ~ minecraft:oak_stairs[facing=north] replace", 1));
        String fence = "fill ~ ~ ~ ~ ~ ~ minecraft:oak_fence[north=true,west=false] minecraft:nope[facing=north] minecraft:stone";
        // Two quarters swap north with south and west with east; the unknown block keeps its
        // facing as written.
        assertEquals("fill ~ ~ ~ ~ ~ ~ minecraft:oak_fence[south=true,east=false] minecraft:nope[facing=north] minecraft:stone",
            States.turnCommandStates(fence, 2));
        assertSame(fence, States.turnCommandStates(fence, 4));
        Skins.Compiled skin = Skins.compile(new VariantKeys.Skin("s", 1, null, Map.of("minecraft:oak_planks", "minecraft:bricks",
            "minecraft:oak_stairs", "minecraft:stone_stairs"), Set.of(), true, false));
        // The skin swaps block ids but keeps written properties, so the stairs still face west.
        assertEquals("fill ~ ~ ~ ~1 ~ ~ minecraft:bricks replace minecraft:stone_stairs[facing=west] minecraft:glass",
            States.mapCommandStates("fill ~ ~ ~ ~1 ~ ~ minecraft:oak_planks replace minecraft:oak_stairs[facing=west] minecraft:glass", skin));
        // Coordinates turn x, z into -z, x (~1, ~-3 to ~3, ~1), and Rotation 90 plus 90 is written
        // -180; caret coordinates stay as written.
        assertEquals("summon minecraft:pig ~3 ~2 ~1 {Rotation:[-180f,0f]} ^1 ^ ^",
            VariantKeys.turnCommandGeometry("summon minecraft:pig ~1 ~2 ~-3 {Rotation:[90f,0f]} ^1 ^ ^", 1));
        // Two quarters negate x, and yaw 180 plus 180 wraps to 0.
        assertEquals("tp @s ~-1 ~ ~ yaw:0", VariantKeys.turnCommandGeometry("tp @s ~1 ~ ~ yaw:180", 2));
    }
}
