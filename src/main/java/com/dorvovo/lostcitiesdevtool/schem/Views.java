/*
 * Renders a BlockVolume as PNG pictures. `write` builds five faces (the top and four sides) with
 * `face`, lays them out on one sheet, and also saves each face on its own. `plans` cuts the volume
 * into six-block levels, draws each level from above, and tiles the drawn ones in a grid. Faces
 * are made at one pixel a block, so every layout offset is in blocks; only `save` turns blocks
 * into pixels, capped by MAX_SIDE. Within one call, all faces share a cache of state colours that
 * `colour` fills.
 */
package com.dorvovo.lostcitiesdevtool.schem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pictures of a block volume: the top and the four sides, and a plan of each six-block level.
 * Each pixel shows the first coloured block met looking in, darker the deeper it lies. Without
 * image support in this Java the AWT classes throw a LinkageError, which the caller handles.
 */
public final class Views {

    /** Pixels a block when the scale is left out. */
    private static final int DEFAULT_SCALE = 8;
    /** The longest side of any picture, in pixels. */
    private static final int MAX_SIDE = 4096;
    /** Blocks in a level, as Lost Cities builds floors. */
    private static final int LEVEL = 6;

    /**
     * The index here is the side number that `face` switches on (0 top, 1 north, 2 east, 3 south,
     * 4 west), and `write` uses it both for the order on the sheet and for the file names, so the
     * order must not change.
     */
    private static final String[] SIDES = {"top", "north", "east", "south", "west"};

    /**
     * {@code scale} pixels a block (1 to 64; anything below 1 means the default), and block
     * colours as {@code 0xRRGGBB} that win over the map colour.
     */
    public record Style(int scale, Map<Block, Integer> colours) {}

    /** One level, {@code fromY..toY} inclusive from the volume's bottom; no file when it is all air. */
    public record Plan(int index, int fromY, int toY, int blocks, @Nullable Path file) {}

    /** One face at a pixel a block: ARGB, row by row, 0 where nothing is seen. */
    private record Face(int w, int h, int[] argb) {}

    private Views() {}

    /**
     * Writes {@code sheet.png} (the top on the first row, then the north, east, south and west
     * sides) and each face on its own, returning the files by name.
     */
    public static Map<String, Path> write(BlockVolume volume, Path folder, Style style) throws IOException {
        // The folder is made first so that every `save` below has somewhere to write.
        Files.createDirectories(folder);
        // One cache for all five faces, so each distinct state's colour is worked out only once
        // per call.
        Map<BlockState, Integer> cache = new HashMap<>();
        Face[] faces = new Face[SIDES.length];
        for (int side = 0; side < SIDES.length; side++) faces[side] = face(volume, side, style, cache);
        Map<String, Path> files = new LinkedHashMap<>();
        int x = volume.sizeX, z = volume.sizeZ;
        // In blocks, a block apart: the top alone, then north (x wide), east (z), south (x), west (z).
        int[][] at = {{0, 0}, {0, z + 1}, {x + 1, z + 1}, {x + z + 2, z + 1}, {2 * x + z + 3, z + 1}};
        // The width is the west offset (2x+z+3) plus its z width, which gives 67 for 16 by 16. The
        // height is the top's z plus a gap plus the side height.
        files.put("sheet", save(folder.resolve("sheet.png"), faces, at,
                2 * x + 2 * z + 3, z + 1 + volume.sizeY, style));
        for (int side = 0; side < SIDES.length; side++) {
            // Each face is saved at its own size, so a lone face may get more pixels a block under
            // MAX_SIDE than it has on the wider sheet.
            files.put(SIDES[side], save(folder.resolve(SIDES[side] + ".png"),
                    new Face[] {faces[side]}, new int[][] {{0, 0}}, faces[side].w, faces[side].h, style));
        }
        return files;
    }

    /**
     * A plan per six-block level, from the bottom: the level seen from above, looking down from its
     * layer {@code cut} (0 to 5; below 0 or 5 is the whole level). Each level with blocks gets
     * {@code plan-<index>.png}, and all of them together go to {@code plans.png}, added to
     * {@code images} as {@code plans} when any level has blocks.
     */
    public static List<Plan> plans(BlockVolume volume, Path folder, int cut, Style style,
            Map<String, Path> images) throws IOException {
        Files.createDirectories(folder);
        Map<BlockState, Integer> cache = new HashMap<>();
        List<Plan> plans = new ArrayList<>();
        List<Face> drawn = new ArrayList<>();
        // The loop runs while a level starts inside the volume. A volume 13 high gives levels
        // 0..5, 6..11 and 12..12; the last one is shortened by the min below.
        for (int index = 0; index * LEVEL < volume.sizeY; index++) {
            int fromY = index * LEVEL;
            int toY = Math.min(fromY + LEVEL - 1, volume.sizeY - 1);
            BlockVolume level = volume.slice(fromY, toY);
            int blocks = level.solid();
            // An empty level still gets a Plan, so the list has one entry per level in order. It
            // is not added to `drawn`, so grid positions can differ from level indexes.
            if (blocks == 0) {
                plans.add(new Plan(index, fromY, toY, 0, null));
                continue;
            }
            // With fromY 6 and cut 2, the slice is y 6..8 and the top view starts at layer 8. A
            // negative cut, or one reaching toY (as on a shortened last level), keeps the whole
            // level.
            BlockVolume seen = cut < 0 || fromY + cut >= toY ? level : volume.slice(fromY, fromY + cut);
            Face face = face(seen, 0, style, cache);
            drawn.add(face);
            Path file = save(folder.resolve("plan-" + index + ".png"),
                    new Face[] {face}, new int[][] {{0, 0}}, face.w, face.h, style);
            plans.add(new Plan(index, fromY, toY, blocks, file));
        }
        if (!drawn.isEmpty()) {
            // A near-square grid, lowest level top left, a block apart.
            int cols = (int) Math.ceil(Math.sqrt(drawn.size()));
            int rows = (drawn.size() + cols - 1) / cols;
            int[][] at = new int[drawn.size()][];
            for (int i = 0; i < at.length; i++) {
                // Each cell is a top face (sizeX by sizeZ) plus a one-block gap. The picture size
                // below subtracts the trailing gap.
                at[i] = new int[] {(i % cols) * (volume.sizeX + 1), (i / cols) * (volume.sizeZ + 1)};
            }
            // `images` changes only here, so when every level is empty there is no plans.png and
            // no "plans" entry.
            images.put("plans", save(folder.resolve("plans.png"), drawn.toArray(new Face[0]), at,
                    cols * (volume.sizeX + 1) - 1, rows * (volume.sizeZ + 1) - 1, style));
        }
        return plans;
    }

    /**
     * The volume seen from one side (0 top, north is up; 1 north, 2 east, 3 south, 4 west, each as
     * seen standing on that side, up is up). The first block with a colour along the line wins.
     */
    private static Face face(BlockVolume v, int side, Style style, Map<BlockState, Integer> cache) {
        int sx = v.sizeX, sy = v.sizeY, sz = v.sizeZ;
        // Top is x wide and z high, looked through along y. North and south are x wide and east
        // and west are z wide, each sizeY high, looked through along the other horizontal axis.
        int w = side == 0 || side == 1 || side == 3 ? sx : sz;
        int h = side == 0 ? sz : sy;
        int depth = side == 0 ? sy : side == 1 || side == 3 ? sz : sx;
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // d counts inward from the viewer's side. The first coloured block stops the ray,
                // so blocks behind it are never read.
                for (int d = 0; d < depth; d++) {
                    int x, y, z;
                    switch (side) {
                        case 0 -> { x = col; y = sy - 1 - d; z = row; }
                        // d = 0 is z = 0, the north edge. A viewer looking south from the north
                        // has high x on their left, so column 0 is x = sx - 1 and the picture
                        // comes out mirrored against the south view.
                        case 1 -> { x = sx - 1 - col; y = sy - 1 - row; z = d; }
                        // Looking west from the east edge (x = sx - 1), high z is on the viewer's
                        // left, so column 0 is z = sz - 1.
                        case 2 -> { x = sx - 1 - d; y = sy - 1 - row; z = sz - 1 - col; }
                        // Looking north from z = sz - 1, low x is on the left, so column 0 is x =
                        // 0.
                        case 3 -> { x = col; y = sy - 1 - row; z = sz - 1 - d; }
                        // Looking east from x = 0, low z is on the left, so column 0 is z = 0.
                        default -> { x = d; y = sy - 1 - row; z = col; }
                    }
                    BlockState state = v.get(x, y, z);
                    if (state.m_60795_()) continue;
                    int rgb = colour(state, style, cache);
                    // A colourless state does not stop the ray, so the pixel shows whatever
                    // coloured block lies behind it, or stays empty.
                    if (rgb == 0) continue;
                    // 3% darker a block deeper, down to half.
                    double shade = Math.max(0.5, 1 - 0.03 * d);
                    int r = (int) (((rgb >> 16) & 255) * shade);
                    int g = (int) (((rgb >> 8) & 255) * shade);
                    int b = (int) ((rgb & 255) * shade);
                    // Alpha is forced to FF, so every drawn pixel is opaque. A pixel no ray hit
                    // stays 0 and comes out transparent in the PNG.
                    argb[row * w + col] = 0xFF000000 | r << 16 | g << 8 | b;
                    break;
                }
            }
        }
        return new Face(w, h, argb);
    }

    /** Opaque colour of a state, or 0 when it has none (a map colour of none: glass, say). */
    private static int colour(BlockState state, Style style, Map<BlockState, Integer> cache) {
        return cache.computeIfAbsent(state, s -> {
            // Style colours are keyed by Block, so one entry covers every state of that block,
            // while the cache is keyed by state.
            Integer own = style.colours().get(s.m_60734_());
            int rgb = own != null ? own : s.m_284242_(null, null).f_283871_;
            // A style colour is always kept, even 0x000000, because ORing in the alpha makes it
            // nonzero. Only a map colour of 0 gives the no-colour result.
            return own == null && rgb == 0 ? 0 : 0xFF000000 | rgb;
        });
    }

    /**
     * Draws faces at block offsets on a picture {@code w} by {@code h} blocks and writes it. The
     * scale is whole pixels a block while that fits in {@link #MAX_SIDE}, else a fraction.
     */
    private static Path save(Path file, Face[] faces, int[][] at, int w, int h, Style style) throws IOException {
        // The scale is the requested one (the default 8 below 1, at most 64), but never more than
        // MAX_SIDE over the longer side. A sheet 67 blocks wide asked for 64 gets 4096 / 67 ≈
        // 61.1, floored to 61, which is 4087 pixels.
        double s = Math.min(style.scale() < 1 ? DEFAULT_SCALE : Math.min(style.scale(), 64),
                Math.min((double) MAX_SIDE / w, (double) MAX_SIDE / h));
        // Below 1 the fraction is kept. A side 8000 blocks long gets s = 0.512, and pixels then
        // sample blocks at px / s.
        if (s >= 1) s = Math.floor(s);
        // A new ARGB image starts all zero, so the gaps between faces stay transparent.
        BufferedImage image = new BufferedImage(size(w, s), size(h, s), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < faces.length; i++) {
            Face f = faces[i];
            // Offsets are converted from blocks to pixels here, truncated.
            int ox = (int) (at[i][0] * s), oy = (int) (at[i][1] * s);
            int pw = size(f.w, s), ph = size(f.h, s);
            // These bounds stop drawing at the picture edge, which truncation with a fractional
            // scale could otherwise overrun.
            for (int py = 0; py < ph && oy + py < image.getHeight(); py++) {
                // py / s gives the face row this pixel shows. The min keeps rounding from reaching
                // past the last row.
                int fy = Math.min(f.h - 1, (int) (py / s));
                for (int px = 0; px < pw && ox + px < image.getWidth(); px++) {
                    int fx = Math.min(f.w - 1, (int) (px / s));
                    image.setRGB(ox + px, oy + py, f.argb[fy * f.w + fx]);
                }
            }
        }
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    private static int size(int blocks, double s) {
        // A zero-block side still gets one pixel, because a BufferedImage must have a positive
        // width and height. The MAX_SIDE cap holds even when truncation of blocks * s rounds up to
        // it.
        return Math.max(1, Math.min(MAX_SIDE, (int) (blocks * s)));
    }
}
