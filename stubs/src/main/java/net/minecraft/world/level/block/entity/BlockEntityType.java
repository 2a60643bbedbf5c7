// Stand-in for Minecraft 1.20.1's BlockEntityType: makes a kind of block entity for its blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.CHEST));
    /**
     * Only the plain command block is valid here; the game's type also covers the chain and
     * repeating command blocks.
     */
    public static final BlockEntityType<CommandBlockEntity> COMMAND_BLOCK =
            new BlockEntityType<>(CommandBlockEntity::new, Set.of(Blocks.COMMAND_BLOCK));

    private final BiFunction<BlockPos, BlockState, T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BiFunction<BlockPos, BlockState, T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    /** Called once by BuiltInRegistries. */
    public static void registerAll(MappedRegistry<BlockEntityType<?>> registry) {
        registry.register(new ResourceLocation("minecraft", "chest"), CHEST);
        registry.register(new ResourceLocation("minecraft", "command_block"), COMMAND_BLOCK);
    }

    @Nullable
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }

    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }
}
