// Stand-in for Minecraft 1.20.1's RotatedPillarBlock: a log, with its axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

/**
 * Rotation keeps the axis here, while the game's pillar swaps X and Z on a quarter turn.
 */
public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(MapColor color) {
        super(color);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AXIS);
    }
}
