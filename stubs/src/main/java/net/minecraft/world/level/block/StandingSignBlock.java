// Stand-in for Minecraft 1.20.1's StandingSignBlock: a sign on the ground, rotation 0-15.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

/**
 * Rotation keeps the 0-15 value here, while the game's sign shifts it by four per quarter turn.
 */
public class StandingSignBlock extends Block {
    public StandingSignBlock(MapColor color) {
        super(color, false);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.ROTATION_16, 0)
                .m_61124_(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED);
    }
}
