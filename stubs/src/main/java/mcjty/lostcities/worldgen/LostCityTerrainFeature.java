// Stand-in for Lost Cities' LostCityTerrainFeature: builds one chunk of a Lost Cities dimension, a
// one block stone ground below the city level and the chunk's building, six blocks a level.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class LostCityTerrainFeature {
    private final IDimensionInfo provider;
    private final ChunkDriver driver = new ChunkDriver();
    private LevelChunk chunk;

    public LostCityTerrainFeature(IDimensionInfo provider) {
        this.provider = provider;
    }

    /** Generates the whole chunk; a failure is thrown on to the caller. */
    public void generate(LevelChunk chunk) {
        this.chunk = chunk;
        driver.setPrimer(provider.getWorld(), chunk);
        ChunkPos cp = chunk.m_7697_();
        BuildingInfo info = BuildingInfo.getBuildingInfo(new ChunkCoord(provider.getType(), cp.f_45578_, cp.f_45579_), provider);
        int ground = info.getCityGroundLevel();
        BlockState stone = Blocks.STONE.m_49966_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) chunk.setBlockState(new BlockPos(cp.m_45604_() + x, ground - 1, cp.m_45605_() + z), stone);
        }
        if (!info.hasBuilding) return;
        for (int level = -info.getNumCellars(); level <= info.getNumFloors(); level++) {
            BuildingPart part = info.getFloor(level);
            if (part == null) {
                throw new IllegalStateException("No part condition matches level " + level + " of "
                        + info.getBuilding().getId() + " in chunk " + cp.f_45578_ + ", " + cp.f_45579_);
            }
            generatePart(info, part, Transform.ROTATE_NONE, 0, ground + level * 6, 0);
        }
    }

    /** Places a part from height oy up, column by column, at (ox, oz) in the chunk turned by transform. */
    public void generatePart(BuildingInfo info, IBuildingPart part, Transform transform, int ox, int oy, int oz) {
        CompiledPalette palette = info.getCompiledPalette();
        Palette local = part.getLocalPalette(provider.getWorld());
        if (local != null) palette = new CompiledPalette(palette, local);
        for (int x = 0; x < part.getXSize(); x++) {
            for (int z = 0; z < part.getZSize(); z++) {
                int[] at = transform.turn(ox + x, oz + z);
                driver.current(at[0], oy, at[1]);
                for (int y = 0; y < part.getSliceCount(); y++) {
                    char c = part.getC(x, y, z);
                    BlockState state = palette.get(c);
                    if (state == null) {
                        throw new IllegalStateException("Part " + part.getName() + " uses '" + c + "', which its palette does not have");
                    }
                    BlockPos pos = driver.getCurrent();
                    driver.add(state);
                    CompoundTag tag = palette.getTag(c);
                    if (tag != null) writeTag(pos, tag);
                }
            }
        }
    }

    private void writeTag(BlockPos pos, CompoundTag tag) {
        BlockEntity be = chunk.getBlockEntity(pos);
        if (be != null) {
            be.m_142466_(tag);
            be.m_6596_();
        }
    }
}
