package com.dorvovo.lostcitiesdevtool.schem;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dorvovo.lostcitiesdevtool.core.Building;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CommandBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain block volume: a bounding box of cells, each a {@link BlockState} plus optional
 * block-entity NBT.
 */
public final class BlockVolume {

    /** Notify clients, skip neighbour shape updates. */
    private static final int PLACE_FLAGS = 18;

    /** Upper bound on cells (sizeX·sizeY·sizeZ). */
    public static final int MAX_CELLS = 4_096_000;

    /**
     * Cell counts along each axis. The cell array is laid out x fastest, then z, then y.
     */
    public final int sizeX, sizeY, sizeZ;

    /**
     * Each distinct state is held once, and index maps it back to its slot. Ids only grow, so a
     * state that has been overwritten everywhere keeps its slot.
     */
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> index = new HashMap<>();
    /**
     * One palette id per cell, in the order at() computes.
     */
    private final int[] cells;
    /**
     * Block-entity tags keyed by flat cell index. Only non-empty tags are stored.
     */
    private final Map<Integer, CompoundTag> tags = new HashMap<>();
    /** The property names each state was written with when loaded from a file. */
    private final Map<BlockState, Set<String>> named = new HashMap<>();

    public BlockVolume(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
        // Every cell starts at id 0. capture, of, slice and within leave air cells unset, so slot
        // 0 must stay this state.
        palette.add(Blocks.f_50016_.m_49966_());
        index.put(palette.get(0), 0);
    }

    /**
     * Flat index, y-major. In a 4×3×5 volume, (1, 2, 3) is 1 + 3·4 + 2·4·5 = 53. Each y layer is a
     * contiguous run of sizeX·sizeZ cells, which height() relies on.
     */
    private int at(int x, int y, int z) {
        return x + z * sizeX + y * sizeX * sizeZ;
    }

    public BlockState get(int x, int y, int z) {
        return palette.get(cells[at(x, y, z)]);
    }

    /** A missing or empty tag clears the cell's tag. */
    public void set(int x, int y, int z, BlockState state, @Nullable CompoundTag tag) {
        // An unseen state gets the next palette id, and the palette never shrinks.
        Integer id = index.get(state);
        if (id == null) {
            id = palette.size();
            palette.add(state);
            index.put(state, id);
        }
        int cell = at(x, y, z);
        cells[cell] = id;
        // An empty tag is dropped, so blockEntities() counts only cells that carry data.
        if (tag == null || tag.m_128456_()) {
            tags.remove(cell);
        } else {
            tags.put(cell, tag);
        }
    }

    /** Non-air cells. */
    public int solid() {
        int n = 0;
        for (int cell : cells) {
            if (!palette.get(cell).m_60795_()) n++;
        }
        return n;
    }

    /** Height up to the topmost layer with a non-air block, 0 for an all-air volume */
    public int height() {
        for (int y = sizeY - 1; y >= 0; y--) {
            // Layer y spans cells from y·sizeX·sizeZ up to, but not including, (y+1)·sizeX·sizeZ.
            for (int i = y * sizeX * sizeZ; i < (y + 1) * sizeX * sizeZ; i++) {
                if (!palette.get(cells[i]).m_60795_()) return y + 1;
            }
        }
        return 0;
    }

    public int blockEntities() {
        return tags.size();
    }

    /**
     * Non-air blocks tallied by {@code namespace:path}, highest count first, ties by name.
     */
    public Map<String, Integer> counts() {
        // Tally per palette id first. Ids that overwritten cells no longer use count zero and are
        // skipped.
        int[] used = new int[palette.size()];
        for (int cell : cells) used[cell]++;
        Map<String, Integer> byBlock = new HashMap<>();
        // Starts at 1 because slot 0 is the initial state. Distinct states of one block merge
        // under one name: two stair facings with 3 and 2 cells give one entry of 5.
        for (int i = 1; i < used.length; i++) {
            if (used[i] > 0 && !palette.get(i).m_60795_()) {
                byBlock.merge(
                        String.valueOf(BuiltInRegistries.f_256975_.m_7981_(palette.get(i).m_60734_())), used[i], Integer::sum);
            }
        }
        Map<String, Integer> sorted = new LinkedHashMap<>();
        byBlock.entrySet().stream()
                .sorted((a, b) -> !a.getValue().equals(b.getValue())
                        ? Integer.compare(b.getValue(), a.getValue())
                        : a.getKey().compareTo(b.getKey()))
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** Snapshot the live box; air cells are left unset. */
    public static BlockVolume capture(ServerLevel level, BlockPos min, int sizeX, int sizeY, int sizeZ) {
        BlockVolume out = new BlockVolume(sizeX, sizeY, sizeZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sizeY; y++) {
        for (int z = 0; z < sizeZ; z++) {
        for (int x = 0; x < sizeX; x++) {
            pos.m_122178_(min.m_123341_() + x, min.m_123342_() + y, min.m_123343_() + z);
            BlockState state = level.m_8055_(pos);
            // Skipping air keeps those cells at id 0. Block entities are read only for states that
            // have one.
            if (state.m_60795_()) continue;
            CompoundTag tag = null;
            if (state.m_155947_()) {
                BlockEntity entity = level.m_7702_(pos);
                if (entity != null) tag = entity.m_187482_();
            }
            out.set(x, y, z, state, tag);
        }
        }
        }
        return out;
    }

    /**
     * Stamp the volume at the origin, returning the number of non-air blocks placed.
     * Cells that are air both in the world and in the volume are skipped.
     */
    public int place(ServerLevel level, BlockPos origin) {
        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < sizeY; y++) {
        for (int z = 0; z < sizeZ; z++) {
        for (int x = 0; x < sizeX; x++) {
            pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
            int cell = at(x, y, z);
            BlockState state = palette.get(cells[cell]);
            BlockState before = level.m_8055_(pos);
            // clear the old block entity's contents so replacing it drops nothing
            if (before.m_155947_()) {
                Clearable.m_18908_(level.m_7702_(pos));
            } else if (before.m_60795_() && state.m_60795_()) {
                continue;
            }
            level.m_7731_(pos, state, PLACE_FLAGS);
            // Air written over a block is placed but not counted.
            if (!state.m_60795_()) placed++;
            CompoundTag tag = tags.get(cell);
            // A stored tag is applied only if the new block has a block entity here. Otherwise the
            // tag is ignored.
            BlockEntity entity = tag == null ? null : level.m_7702_(pos);
            if (entity != null) {
                CompoundTag full = tag.m_6426_();
                // a pasted command block does not run on its own
                if (full.m_128441_("auto")) full.m_128344_("auto", (byte) 0);
                // The tag's coordinates are replaced with the paste position, and its id with the
                // entity's own type, so the data fits this spot whatever it recorded.
                full.m_128405_("x", pos.m_123341_());
                full.m_128405_("y", pos.m_123342_());
                full.m_128405_("z", pos.m_123343_());
                full.m_128359_("id", String.valueOf(BlockEntityType.m_58954_(entity.m_58903_())));
                entity.m_142466_(full);
                entity.m_6596_();
            }
        }}}
        return placed;
    }

    /**
     * Convert to a {@link Building} with a palette of distinct state strings and NBT.
     */
    public Building toBuilding() {
        List<Building.Entry> entries = new ArrayList<>();
        // Entry 0 is air, and air cells keep id 0 in out.
        entries.add(new Building.Entry(Building.AIR, null));
        Map<String, Integer> seen = new HashMap<>();
        int[] out = new int[cells.length];
        for (int i = 0; i < cells.length; i++) {
            BlockState state = palette.get(cells[i]);
            if (state.m_60795_()) continue;
            CompoundTag tag = tags.get(i);
            String block = BlockStateParser.m_116769_(state);
            String nbt = tag == null ? null : tag.toString();
            // The key joins the state text and the tag text, so equal states with different tags
            // get separate entries. Three chests, two with identical tags, make two entries.
            String key = nbt == null ? block : block + nbt;
            Integer id = seen.get(key);
            if (id == null) {
                id = entries.size();
                entries.add(new Building.Entry(block, nbt));
                seen.put(key, id);
            }
            out[i] = id;
        }
        return new Building(sizeX, sizeY, sizeZ, entries, out);
    }

    /**
     * Read a loaded building into a volume, remembering which properties each entry named.
     * Entries that fail to parse are tallied into {@code unknown} and their cells stay air.
     */
    public static BlockVolume of(Building building, HolderLookup<Block> blocks, Map<String, Integer> unknown) {
        BlockVolume out = new BlockVolume(building.sizeX, building.sizeY, building.sizeZ);
        BlockState[] states = new BlockState[building.palette.size()];
        CompoundTag[] nbt = new CompoundTag[building.palette.size()];
        // Starts at 1, so entry 0 is treated as air whatever it says.
        for (int i = 1; i < states.length; i++) {
            Building.Entry entry = building.palette.get(i);
            try {
                BlockStateParser.BlockResult parsed = BlockStateParser.m_245437_(blocks, entry.block(), true);
                states[i] = parsed.f_234748_();
                // remember the properties the entry spelled out
                Set<String> names = out.named.computeIfAbsent(states[i], k -> new HashSet<>());
                parsed.f_234749_().keySet().forEach(property -> names.add(property.m_61708_()));
                nbt[i] = parsed.f_234750_();
                if (entry.nbt() != null) {
                    // A tag that fails to parse also throws CommandSyntaxException, so a bad tag
                    // makes the whole entry unknown.
                    CompoundTag own = TagParser.m_129359_(entry.nbt());
                    nbt[i] = nbt[i] == null ? own : nbt[i].m_128391_(own);
                }
            } catch (CommandSyntaxException unparsable) {
                states[i] = null;
            }
        }
        for (int y = 0; y < out.sizeY; y++) {
        for (int z = 0; z < out.sizeZ; z++) {
        for (int x = 0; x < out.sizeX; x++) {
            // Building cells are read with this volume's index, so they must follow the same
            // y-major layout and size.
            int id = building.cells[out.at(x, y, z)];
            if (id == 0) continue;
            if (states[id] == null) {
                // Counted once per cell, under the entry's block string.
                unknown.merge(building.palette.get(id).block(), 1, Integer::sum);
            } else {
                out.set(x, y, z, states[id], nbt[id]);
            }
        }}}
        return out;
    }

    public static HolderLookup<Block> lookup(ServerLevel level) {
        return level.m_246945_(Registries.f_256747_);
    }

    /** Captured block-entity tag at a cell, null when it is a plain block */
    @Nullable
    public CompoundTag tagAt(int x, int y, int z) {
        return tags.get(at(x, y, z));
    }

    /** The property names written for a state's name, null when nothing tracked them. */
    @Nullable
    public Set<String> namedOf(BlockState state) {
        // Null when no state was ever tracked, as in a captured volume, so Diff compares states
        // exactly. An empty set means only the block has to match.
        return named.isEmpty() ? null : named.getOrDefault(state, Set.of());
    }

    /** The band of levels {@code fromY..toY}, inclusive, repacked from y 0. */
    public BlockVolume slice(int fromY, int toY) {
        // The range is inclusive: fromY 2 to toY 4 gives 3 layers, and y 3 lands at 1.
        BlockVolume out = new BlockVolume(sizeX, toY - fromY + 1, sizeZ);
        // Named properties carry over so a slice of a loaded file still diffs leniently.
        out.named.putAll(named);
        for (int y = fromY; y <= toY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState state = get(x, y, z);
                    if (state.m_60795_()) continue;
                    out.set(x, y - fromY, z, state, tagAt(x, y, z));
                }
            }
        }
        return out;
    }

    /** This volume shifted by an offset into a new box: cells falling outside the box are dropped. */
    public BlockVolume within(int boxX, int boxY, int boxZ, int offX, int offY, int offZ) {
        BlockVolume out = new BlockVolume(boxX, boxY, boxZ);
        out.named.putAll(named);
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState state = get(x, y, z);
                    // With offset (2, 0, -1), x 0 moves to 2 and every cell at z 0 is dropped.
                    int ox = x + offX, oy = y + offY, oz = z + offZ;
                    if (state.m_60795_() || ox < 0 || oy < 0 || oz < 0 || ox >= boxX || oy >= boxY || oz >= boxZ) continue;
                    out.set(ox, oy, oz, state, tagAt(x, y, z));
                }
            }
        }
        return out;
    }

    /** Command blocks in this volume. */
    public int commandBlocks() {
        int n = 0;
        for (int cell : cells) {
            // Counts cells, not palette entries, so each command block counts once.
            if (palette.get(cell).m_60734_() instanceof CommandBlock) n++;
        }
        return n;
    }

    /** Command blocks that have already run, as their {@code LastExecution} tag marks them. */
    public int commandBlocksRun() {
        int n = 0;
        // Only cells that hold a tag can count here.
        for (Map.Entry<Integer, CompoundTag> e : tags.entrySet()) {
            if (palette.get(cells[e.getKey()]).m_60734_() instanceof CommandBlock
                    && e.getValue().m_128441_("LastExecution")) {
                n++;
            }
        }
        return n;
    }
}
