// Stand-in for Minecraft 1.20.1's LeverBlock: face, facing, powered.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

/**
 * Rotation leaves the facing unchanged here; the game's lever turns its facing with the rotation.
 */
public class LeverBlock extends Block {
    public LeverBlock(MapColor color) {
        super(color, false);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                .m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .m_61124_(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED);
    }
}
