// Stand-in for Lost Cities' ChunkDriver: a cursor that writes blocks into the chunk being made.
// A block is shaped to the blocks beside it, and those are reshaped to it (fences, walls, stairs).
package mcjty.lostcities.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StructureVoidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkDriver {
    private LevelAccessor level;
    private ChunkAccess primer;
    private final BlockPos.MutableBlockPos current = new BlockPos.MutableBlockPos();

    public void setPrimer(LevelAccessor level, ChunkAccess primer) {
        this.level = level;
        this.primer = primer;
    }

    /** Puts the cursor at column (x, z) of the chunk (0-15), height y. */
    public ChunkDriver current(int x, int y, int z) {
        ChunkPos p = primer.m_7697_();
        current.m_122178_(p.m_45604_() + x, y, p.m_45605_() + z);
        return this;
    }

    public BlockPos getCurrent() {
        return new BlockPos(current.m_123341_(), current.m_123342_(), current.m_123343_());
    }

    public void incY() {
        current.m_122178_(current.m_123341_(), current.m_123342_() + 1, current.m_123343_());
    }

    /** Places a block at the cursor and moves up; a structure void leaves the block there. */
    public ChunkDriver add(BlockState state) {
        if (!(state.m_60734_() instanceof StructureVoidBlock)) {
            for (Direction d : Direction.values()) {
                BlockPos n = current.m_121945_(d);
                state = state.updateShape(d, getBlockSafe(n), level, current, n);
            }
            setBlock(current, state);
        }
        incY();
        return this;
    }

    private void setBlock(BlockPos pos, BlockState state) {
        primer.setBlockState(pos, state);
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            BlockState was = getBlockSafe(n);
            if (was.m_60795_()) continue;
            BlockState now = updateAdjacent(state, d, n, primer);
            if (now != was) primer.setBlockState(n, now);
        }
    }

    /** Air outside this chunk and the build height. */
    private BlockState getBlockSafe(BlockPos pos) {
        ChunkPos p = primer.m_7697_();
        if (pos.m_123341_() >> 4 != p.f_45578_ || pos.m_123343_() >> 4 != p.f_45579_
                || pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return Blocks.f_50016_.m_49966_();
        }
        return primer.getBlockState(pos);
    }

    /** The block at pos, beside state (which lies the other way from dir), reshaped to it. */
    private BlockState updateAdjacent(BlockState state, Direction dir, BlockPos pos, ChunkAccess primer) {
        Direction back = dir.getOpposite();
        return primer.getBlockState(pos).updateShape(back, state, level, pos, pos.m_121945_(back));
    }
}
