// Stand-in for Minecraft 1.20.1's StairBlock: facing, half, shape, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.material.MapColor;

/**
 * Rotation keeps the facing here, while the game's stairs turn it with the rotation.
 */
public class StairBlock extends Block {
    public StairBlock(MapColor color) {
        super(color, false);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .m_61124_(BlockStateProperties.HALF, Half.BOTTOM)
                .m_61124_(BlockStateProperties.STAIRS_SHAPE, StairsShape.STRAIGHT)
                .m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF,
                BlockStateProperties.STAIRS_SHAPE, BlockStateProperties.WATERLOGGED);
    }
}
