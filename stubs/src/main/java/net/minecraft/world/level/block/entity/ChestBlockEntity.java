// Stand-in for Minecraft 1.20.1's ChestBlockEntity: its Items (kept as saved) or its LootTable.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Clearable {
    private ListTag items = new ListTag();
    @Nullable
    private String lootTable;
    private long lootTableSeed;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    /**
     * Any CustomName or Lock key is dropped here, while the game's container block entities read
     * and write both.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        items = new ListTag();
        lootTable = null;
        lootTableSeed = 0;
        if (tag.m_128425_("LootTable", Tag.TAG_STRING)) {
            lootTable = tag.m_128461_("LootTable");
            lootTableSeed = tag.getLong("LootTableSeed");
        } else {
            items = tag.m_128437_("Items", Tag.TAG_COMPOUND).m_6426_();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable);
            if (lootTableSeed != 0) tag.putLong("LootTableSeed", lootTableSeed);
        } else {
            tag.m_128365_("Items", items.m_6426_());
        }
    }

    @Override
    public void clearContent() {
        items = new ListTag();
        lootTable = null;
    }
}
