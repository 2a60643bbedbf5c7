// Stand-in for Minecraft 1.20.1's ChunkAccess: a 16x384x16 column of block states (y -64 to 319)
// and its block entities, saved to and read from a tag.
package net.minecraft.world.level.chunk;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChunkAccess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkAccess.class);
    private static final int MIN_Y = -64;
    private static final int SECTIONS = 24;

    private final ChunkPos pos;
    private final BlockState[][] sections = new BlockState[SECTIONS][];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    private static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) {
        int s = (pos.m_123342_() - MIN_Y) >> 4;
        if (s < 0 || s >= SECTIONS || sections[s] == null) return air();
        return sections[s][index(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())];
    }

    /** Sets the state; makes, keeps or drops the block entity as the new state needs. */
    public void setBlockState(BlockPos pos, BlockState state) {
        int s = (pos.m_123342_() - MIN_Y) >> 4;
        if (s < 0 || s >= SECTIONS) return;
        if (sections[s] == null) {
            if (state.m_60795_()) return;
            sections[s] = new BlockState[4096];
            Arrays.fill(sections[s], air());
        }
        int i = index(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockState old = sections[s][i];
        sections[s][i] = state;
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockEntity be = blockEntities.get(key);
        if (!state.m_155947_()) {
            blockEntities.remove(key);
        } else if (be == null || old.m_60734_() != state.m_60734_()) {
            be = state.m_60734_().newBlockEntity(key, state);
            if (be != null) blockEntities.put(key, be);
            else blockEntities.remove(key);
        }
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
    }

    /** sections: [{Y, palette: [{S: state string}], data: int[4096]}], block_entities: [full tags]. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", pos.f_45578_);
        tag.m_128405_("zPos", pos.f_45579_);
        ListTag list = new ListTag();
        for (int s = 0; s < SECTIONS; s++) {
            if (sections[s] == null) continue;
            Map<BlockState, Integer> ids = new HashMap<>();
            ListTag palette = new ListTag();
            int[] data = new int[4096];
            for (int i = 0; i < 4096; i++) {
                data[i] = ids.computeIfAbsent(sections[s][i], st -> {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("S", BlockStateParser.m_116769_(st));
                    palette.add(entry);
                    return palette.size() - 1;
                });
            }
            CompoundTag section = new CompoundTag();
            // Y is the array index 0 to 23 here, counted from y -64, so blocks at y -64 to -49 get
            // Y 0; the game's chunk format stores the section's own y, which is -4 for those
            // blocks.
            section.m_128405_("Y", s);
            section.m_128365_("palette", palette);
            // Each palette entry holds the whole state string under S and data is one int per
            // block, whereas the game's format writes Name and Properties and packs the indices
            // into longs.
            section.m_128365_("data", new IntArrayTag(data));
            list.add(section);
        }
        tag.m_128365_("sections", list);
        ListTag entities = new ListTag();
        for (BlockEntity be : blockEntities.values()) entities.add(be.saveWithFullMetadata());
        tag.m_128365_("block_entities", entities);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag list = tag.m_128437_("sections", 10);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag section = list.m_128728_(k);
            ListTag palette = section.m_128437_("palette", 10);
            BlockState[] states = new BlockState[palette.size()];
            for (int p = 0; p < states.length; p++) {
                String text = palette.m_128728_(p).m_128461_("S");
                try {
                    states[p] = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false).f_234748_();
                } catch (CommandSyntaxException e) {
                    LOGGER.warn("Chunk {}: unknown block state {} read as air", pos, text);
                    states[p] = air();
                }
            }
            int[] data = section.m_128465_("data");
            BlockState[] blocks = new BlockState[4096];
            for (int i = 0; i < 4096; i++) blocks[i] = states[data[i]];
            sections[section.m_128451_("Y")] = blocks;
        }
        ListTag entities = tag.m_128437_("block_entities", 10);
        for (int k = 0; k < entities.size(); k++) {
            CompoundTag be = entities.m_128728_(k);
            BlockPos at = new BlockPos(be.m_128451_("x"), be.m_128451_("y"), be.m_128451_("z"));
            BlockEntity loaded = BlockEntity.loadStatic(at, getBlockState(at), be);
            if (loaded != null) blockEntities.put(at, loaded);
        }
    }
}
