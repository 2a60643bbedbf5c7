// Stand-in for Minecraft 1.20.1's WallBlock: up, north/east/south/west as none/low/tall, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.material.MapColor;

public class WallBlock extends Block {
    public WallBlock(MapColor color) {
        super(color, false);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.UP, true)
                .m_61124_(BlockStateProperties.NORTH_WALL, WallSide.NONE).m_61124_(BlockStateProperties.EAST_WALL, WallSide.NONE)
                .m_61124_(BlockStateProperties.SOUTH_WALL, WallSide.NONE).m_61124_(BlockStateProperties.WEST_WALL, WallSide.NONE)
                .m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.UP, BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL,
                BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL, BlockStateProperties.WATERLOGGED);
    }

    private static EnumProperty<WallSide> side(Direction dir) {
        return switch (dir) {
            case NORTH -> BlockStateProperties.NORTH_WALL;
            case EAST -> BlockStateProperties.EAST_WALL;
            case SOUTH -> BlockStateProperties.SOUTH_WALL;
            default -> BlockStateProperties.WEST_WALL;
        };
    }

    /** Sides join walls, fences, panes and solid full blocks; the post shows unless the wall runs straight. */
    @Override
    public BlockState updateShape(BlockState self, Direction dir, BlockState neighbour, LevelAccessor level,
                                  BlockPos pos, BlockPos neighbourPos) {
        BlockState out = self;
        if (dir.m_122434_().m_122479_()) {
            Block b = neighbour.m_60734_();
            boolean joins = b instanceof WallBlock || b instanceof CrossCollisionBlock || b.isFullSolid();
            // Sides only ever become LOW or NONE here, and the post depends only on whether the
            // wall runs straight; the game's wall also joins fence gates, makes a side TALL when
            // the block above covers it, and raises the post for some blocks above.
            out = out.m_61124_(side(dir), joins ? WallSide.LOW : WallSide.NONE);
        }
        boolean n = out.m_61143_(side(Direction.NORTH)) != WallSide.NONE, s = out.m_61143_(side(Direction.SOUTH)) != WallSide.NONE;
        boolean e = out.m_61143_(side(Direction.EAST)) != WallSide.NONE, w = out.m_61143_(side(Direction.WEST)) != WallSide.NONE;
        boolean straight = n && s && !e && !w || e && w && !n && !s;
        return out.m_61124_(BlockStateProperties.UP, !straight);
    }
}
