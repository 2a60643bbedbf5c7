/*
 * End-to-end tests of `lcdev look`. The first places a two-layer schematic in a workshop plot with
 * cobblestone coloured red, then checks the block counts, the note in blocks.json, the sheet
 * width, every face's pattern, and the plans with and without a cut. The second looks at an
 * overworld box at a large scale to check the colour file report, the level split, the 4096-pixel
 * cap, and the arguments the command refuses.
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LookJobTest {

    /** Rows of a picture at a pixel a block: '.' nothing, 'r' pure red, 'w' any other colour. */
    static String pic(Path file) throws Exception {
        BufferedImage im = ImageIO.read(file.toFile());
        StringBuilder b = new StringBuilder();
        for (int y = 0; y < im.getHeight(); y++) {
            b.append('\n');
            for (int x = 0; x < im.getWidth(); x++) {
                int c = im.getRGB(x, y);
                // Alpha 0 reads as '.'. Green and blue both 0 reads as 'r', and shading keeps them
                // 0, so red stays 'r' at any depth. Anything else opaque reads as 'w'.
                b.append(c >>> 24 == 0 ? '.' : (c & 0xFFFF) == 0 ? 'r' : 'w');
            }
        }
        return b.toString();
    }

    @Test
    void plotPicturesTextAndNotes(@TempDir Path dir) throws Exception {
        TestServer.write(dir, "lostcities_devtool/schematics/s.json",
                "{'palette':{'#':'minecraft:cobblestone','p':'minecraft:oak_planks'},'layers':[['###','#..'],['pp.','...']]}");
        TestServer.write(dir, "lostcities_devtool/colours.json", "{'minecraft:cobblestone':'#FF0000'}");
        try (TestServer s = TestServer.start(dir, 1)) {
            assertEquals(1, s.run("lcdev at building/1x1/0 lcdev schem place s.json"));
            s.run("lcdev at building/1x1/0 lcdev note door");
            JsonObject d = s.json("lcdev at building/1x1/0 lcdev look cut=0 scale=1").getAsJsonObject("data");
            Path v = dir.resolve("lostcities_devtool/views/building_1x1_0");
            assertEquals("{\"minecraft:cobblestone\":4,\"minecraft:oak_planks\":2}", d.get("counts").toString());
            JsonObject text = JsonParser.parseString(Files.readString(v.resolve("blocks.json"))).getAsJsonObject();
            assertEquals("door", text.getAsJsonArray("notes").get(0).getAsJsonObject().get("text").getAsString());
            assertEquals(v.resolve("plans.png").toString(), d.getAsJsonObject("images").get("plans").getAsString());
            // A one-chunk plot is 16 by 16, so at scale 1 the sheet is 2x + 2z + 3 = 67 pixels
            // wide.
            assertEquals(2 * 16 + 2 * 16 + 3, ImageIO.read(v.resolve("sheet.png").toFile()).getWidth());
            // planks seen in map colour on top of the red cobblestone; north is seen mirrored
            assertTrue(pic(v.resolve("top.png")).contains("wwr"));
            // The \1 backreference makes the planks row start at the same column as the red row
            // under it. North's ".ww" against south's "ww" shows the mirroring.
            assertTrue(pic(v.resolve("north.png")).matches("(?s).*\n(\\.*)\\.ww\\.*\n\\1rrr\\.*(\n.*)?"));
            assertTrue(pic(v.resolve("south.png")).matches("(?s).*\n(\\.*)ww\\.*\n\\1rrr\\.*(\n.*)?"));
            assertTrue(pic(v.resolve("east.png")).matches("(?s).*\n(\\.*)\\.w\\.*\n\\1rr\\.*(\n.*)?"));
            assertTrue(pic(v.resolve("west.png")).matches("(?s).*\n(\\.*)w\\.*\n\\1rr\\.*(\n.*)?"));
            // cut=0 looks down from level 0's bottom layer, so only the red cobblestone shows.
            String cut = pic(v.resolve("plan-0.png"));
            assertTrue(cut.contains("rrr") && !cut.contains("w"), cut);
            s.run("lcdev at building/1x1/0 lcdev look scale=1");
            // Without a cut, plan 0 is the whole level, and the only blocks lie in it, so it
            // matches the top view. `pic` ignores shade, so different depths do not matter.
            assertEquals(pic(v.resolve("top.png")), pic(v.resolve("plan-0.png")));
        }
    }

    @Test
    void boxInTheOverworldAndRefusals(@TempDir Path dir) throws Exception {
        TestServer.write(dir, "lostcities_devtool/colours.json", "{'minecraft:stone':'#FF0000','minecraft:nope':'00FF00'}");
        try (TestServer s = TestServer.start(dir, 1)) {
            // The box is 32 by 13 by 32, so the sheet is 131 blocks wide. Asked for 64 pixels a
            // block, it gets floor(4096 / 131) = 31, which is 4061 pixels.
            JsonObject d = s.json("lcdev look 31 72 31 0 60 0 town scale=64").getAsJsonObject("data");
            assertEquals("[\"minecraft:nope\"]", d.getAsJsonObject("colours").get("notBlocks").toString());
            assertEquals(1, d.getAsJsonObject("colours").get("blocks").getAsInt());
            assertFalse(d.getAsJsonArray("chunkPlans").isEmpty());
            // Thirteen layers make levels 0..5, 6..11 and 12..12.
            assertEquals(3, d.getAsJsonArray("plans").size());
            assertTrue(d.getAsJsonArray("plans").get(2).toString().contains("\"fromY\":12,\"toY\":12,"));
            BufferedImage sheet = ImageIO.read(dir.resolve("lostcities_devtool/views/town/sheet.png").toFile());
            assertTrue(sheet.getWidth() <= 4096 && sheet.getWidth() > 3900, "" + sheet.getWidth());
            // A box 160 blocks wide is accepted, while "160 0 0" below, 161 wide, is refused.
            assertEquals(1, s.run("lcdev look 0 0 0 159 0 0"));
            for (String bad : new String[] {"1 1 1 cut=6", "1 1 1 scale=0", "1 1 1 a b", "1 1 1 cutt=2", "1 1 1 ..",
                    "160 0 0", "159 100 159"})
                assertEquals(0, s.run("lcdev look 0 -64 0 " + bad), bad);
            // None of the refusals left blocks.json in the mod folder itself.
            assertFalse(Files.exists(dir.resolve("lostcities_devtool/blocks.json")));
        }
    }
}
