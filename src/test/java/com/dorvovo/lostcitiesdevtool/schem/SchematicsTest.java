/*
 * Round-trips volumes through the text building and Sponge writers. Checks that Schematics.read
 * recognises text buildings, Sponge versions 2 and 3, and vanilla structure files. read returns a
 * Loaded with the volume, a format label, counts of unknown block names and a count of entities.
 * It refuses malformed input with an IOException whose message begins with a fixed phrase. BLOCKS
 * and state are shared with the other schem tests.
 */
package com.dorvovo.lostcitiesdevtool.schem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SchematicsTest {
    static final HolderLookup<Block> BLOCKS = BuiltInRegistries.f_256975_.m_255303_();
    @TempDir Path dir;

    static BlockState state(String text) throws Exception {
        return net.minecraft.commands.arguments.blocks.BlockStateParser.m_245437_(BLOCKS, text, false).f_234748_();
    }

    /**
     * Every cell is visited in y, z, x order; states are compared by identity and tags by value.
     */
    static void assertSameCells(BlockVolume a, BlockVolume b) {
        assertEquals(List.of(a.sizeX, a.sizeY, a.sizeZ), List.of(b.sizeX, b.sizeY, b.sizeZ));
        for (int y = 0; y < a.sizeY; y++)
            for (int z = 0; z < a.sizeZ; z++)
                for (int x = 0; x < a.sizeX; x++) {
                    assertSame(a.get(x, y, z), b.get(x, y, z), x + " " + y + " " + z);
                    assertEquals(a.tagAt(x, y, z), b.tagAt(x, y, z), x + " " + y + " " + z);
                }
    }

    /**
     * Writes the SNBT as a compressed NBT file in the temp directory; both the structure and the
     * Sponge cases read such files.
     */
    Path nbt(String name, String snbt) throws Exception {
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(TagParser.m_129359_(snbt), out);
        }
        return file;
    }

    @Test
    void textAndSpongeKeepEveryStateAndTag() throws Exception {
        // more states than one varint byte holds, so Sponge ids take two bytes
        List<BlockState> states = new ArrayList<>(Blocks.OAK_STAIRS.m_49965_().getPossibleStates());
        states.addAll(Blocks.OAK_FENCE.m_49965_().getPossibleStates());
        states.addAll(Blocks.OAK_SIGN.m_49965_().getPossibleStates());
        assertTrue(states.size() > 128);
        // Row y 1, z 1 holds every state once, and the chest and command block add tags that both
        // writers must keep, `auto` 1b included.
        BlockVolume v = new BlockVolume(states.size(), 2, 2);
        for (int i = 0; i < states.size(); i++) v.set(i, 1, 1, states.get(i), null);
        v.set(0, 0, 0, state("minecraft:chest"), TagParser.m_129359_("{LootTable:\"minecraft:chests/x\"}"));
        v.set(3, 0, 1, state("minecraft:command_block"), TagParser.m_129359_("{Command:\"say hi\",auto:1b}"));
        for (String name : new String[] {"v.json", "v.schem"}) {
            Path file = dir.resolve(name);
            if (name.endsWith(".json")) Schematics.writeText(file, v);
            else Schematics.writeSponge(file, v);
            // Both formats must read back identical cells, report no unknown names and give their
            // own format label.
            Schematics.Loaded back = Schematics.read(file, BLOCKS);
            assertSameCells(v, back.volume());
            assertEquals(Map.of(), back.unknown());
            assertEquals(name.endsWith(".json") ? "text building" : "Sponge schematic version 2", back.format());
        }
    }

    @Test
    void structureFileReadsItsPaletteBlocksAndTags() throws Exception {
        // Position (2,0,0) lies outside the 2 by 2 by 2 size, and state 9 is past the five palette
        // entries; both are skipped without an error.
        Path file = nbt("s.nbt", "{size:[2,2,2],entities:[{id:\"minecraft:pig\"}],palette:[{Name:\"minecraft:stone\"},"
                + "{Name:\"minecraft:oak_stairs\",Properties:{facing:\"south\",half:\"top\"}},{Name:\"minecraft:chest\"},"
                + "{Name:\"othermod:gizmo\"},{Name:\"minecraft:air\"}],blocks:[{pos:[0,0,0],state:0},{pos:[1,0,0],state:1},"
                + "{pos:[0,1,0],state:2,nbt:{id:\"minecraft:chest\",LootTable:\"minecraft:x\"}},{pos:[1,1,1],state:3},"
                + "{pos:[0,0,1],state:4},{pos:[2,0,0],state:0},{pos:[1,1,0],state:9}]}");
        Schematics.Loaded s = Schematics.read(file, BLOCKS);
        BlockVolume v = s.volume();
        assertEquals("vanilla structure", s.format());
        assertSame(state("minecraft:stone"), v.get(0, 0, 0));
        assertSame(state("minecraft:oak_stairs[facing=south,half=top]"), v.get(1, 0, 0));
        assertEquals("minecraft:x", Diff.lootTable(v.tagAt(0, 1, 0)));
        // Only the stone, stairs and chest count as solid; air and the unknown gizmo leave empty
        // cells, and the gizmo is tallied by name instead.
        assertEquals(3, v.solid());
        assertEquals(Map.of("othermod:gizmo", 1), s.unknown());
        assertEquals(1, s.entities());
    }

    @Test
    void spongeReadsTheNestedLayoutAndRefusesBadFiles() throws Exception {
        // Shared version 2 prefix for several failing cases: two cells wide, with a two-entry
        // palette.
        String sponge = "{Width:2s,Height:1s,Length:1s,Palette:{\"minecraft:stone\":0,\"minecraft:glass\":1},BlockData:";
        // Each case gives a file name, its SNBT and the expected start of the error message, or
        // null when the file must load.
        String[][] cases = {
            {"a.schem", "{Schematic:{Version:3,Width:2s,Height:1s,Length:1s,Blocks:{Palette:{\"minecraft:chest\":0,"
                + "\"minecraft:glass\":1},Data:[B;0b,1b],BlockEntities:[{Pos:[I;0,0,0],Id:\"minecraft:chest\","
                + "Data:{id:\"minecraft:chest\",x:4,LootTable:\"l\"}}]}}}", null},
            {"a2.schem", "{Version:2,Width:1s,Height:1s,Length:1s,Palette:{\"minecraft:chest\":0},BlockData:[B;0b],"
                + "BlockEntities:[{Pos:[I;0,0,0],Id:\"minecraft:chest\",x:4,LootTable:\"l\"}]}", null},
            {"b.schem", sponge + "[B;0b,5b]}", "the block data names palette entry 5, which the palette does not have"},
            {"b2.schem", "{Width:1s,Height:1s,Length:1s,Palette:{\"minecraft:stone\":2},BlockData:[B;1b]}", "the block data names palette entry 1"},
            {"c.schem", sponge + "[B;0b]}", "the block data holds 1 cells and the size asks for 2"},
            {"d.schem", sponge + "[B;0b,-128b]}", "the block data ends inside a number"},
            {"e.schem", "{Width:0s,Height:1s,Length:1s,Palette:{},BlockData:[B;]}", "a size of 0 by 1 by 1 holds nothing"},
            {"f.schem", "{Width:161s,Height:1s,Length:1s,Palette:{},BlockData:[B;]}", "161 by 1 by 1 is larger than the largest plot"},
            {"g.schem", "{Height:1s,Length:1s}", "no Width, Height and Length"},
            {"h.nbt", "{size:[1,1]}", "no 'size' of three numbers"},
        };
        for (String[] c : cases) {
            Path file = nbt(c[0], c[1]);
            if (c[2] == null) {
                BlockVolume v = Schematics.read(file, BLOCKS).volume();
                // In both layouts the cell tag keeps only LootTable; the block entity's `id` and
                // `x` are not part of it.
                assertEquals(TagParser.m_129359_("{LootTable:\"l\"}"), v.tagAt(0, 0, 0));
                // The version 3 file is two wide with glass last, and the version 2 file is a
                // single chest.
                assertSame(v.sizeX == 2 ? Blocks.GLASS : Blocks.CHEST, v.get(v.sizeX - 1, 0, 0).m_60734_());
                continue;
            }
            IOException e = assertThrows(IOException.class, () -> Schematics.read(file, BLOCKS), c[0]);
            // Messages are matched by prefix. -128b is the byte 0x80, whose high bit says the
            // varint goes on past the end of the data.
            assertTrue(e.getMessage().startsWith(c[2]), e.getMessage());
        }
        // A JSON array and a .schem that is not NBT are refused as well.
        Files.writeString(dir.resolve("t.json"), "[1]");
        assertThrows(IOException.class, () -> Schematics.read(dir.resolve("t.json"), BLOCKS));
        Files.writeString(dir.resolve("u.schem"), "plain text");
        assertThrows(IOException.class, () -> Schematics.read(dir.resolve("u.schem"), BLOCKS));
    }
}
