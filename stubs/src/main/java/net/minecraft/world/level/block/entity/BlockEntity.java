// Stand-in for Minecraft 1.20.1's BlockEntity: data held at a block, saved as NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;

    /**
     * The state argument is ignored here, while the game's block entity keeps it.
     */
    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.pos = pos.immutable();
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** Reads this entity's own data (the id and position keys are ignored). */
    public void m_142466_(CompoundTag tag) {
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = m_187482_();
        tag.m_128359_("id", String.valueOf(BlockEntityType.m_58954_(type)));
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /**
     * Empty here; the game's version marks the chunk as needing to be saved.
     */
    public void m_6596_() {
    }

    /** The entity the tag's id names, loaded from the tag; null when the id is unknown. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = BuiltInRegistries.f_257049_.m_7745_(id);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        entity.m_142466_(tag);
        return entity;
    }
}
