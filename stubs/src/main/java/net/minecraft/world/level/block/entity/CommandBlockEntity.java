// Stand-in for Minecraft 1.20.1's CommandBlockEntity: Command, auto and LastExecution.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class CommandBlockEntity extends BlockEntity {
    private String command = "";
    private boolean auto;
    private long lastExecution;

    public CommandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COMMAND_BLOCK, pos, state);
    }

    /**
     * Only these three keys are kept; the game's command block also saves powered, conditionMet,
     * SuccessCount and more.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        command = tag.m_128461_("Command");
        auto = tag.getBoolean("auto");
        lastExecution = tag.getLong("LastExecution");
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.m_128359_("Command", command);
        tag.m_128344_("auto", (byte) (auto ? 1 : 0));
        if (lastExecution > 0) tag.putLong("LastExecution", lastExecution);
    }
}
