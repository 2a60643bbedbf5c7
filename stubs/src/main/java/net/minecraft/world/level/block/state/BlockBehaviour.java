// Stand-in for Minecraft 1.20.1's BlockBehaviour: the base of Block and of BlockState.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block m_60734_() {
            return owner;
        }

        /**
         * Only f_50016_ counts as air here, whereas the game's check is also true for cave air and
         * void air.
         */
        public boolean m_60795_() {
            return owner == Blocks.f_50016_;
        }

        public boolean m_155947_() {
            return owner.hasBlockEntity();
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.f_256975_.isIn(tag, owner);
        }

        /** The stand-in blocks do not turn themselves; the state comes back as it is. */
        public BlockState m_60717_(Rotation rotation) {
            return asState();
        }

        public MapColor m_284242_(BlockGetter level, BlockPos pos) {
            return owner.defaultMapColor();
        }

        public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return owner.updateShape(asState(), dir, neighbour, level, pos, neighbourPos);
        }
    }
}
