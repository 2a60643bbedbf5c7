// Stand-in for Lost Cities' IBuildingPart: a block of text slices, bottom up.
package mcjty.lostcities.worldgen.lost.cityassets;

import javax.annotation.Nullable;

import net.minecraft.world.level.CommonLevelAccessor;

public interface IBuildingPart {
    String getName();

    @Nullable
    Palette getLocalPalette(CommonLevelAccessor level);

    int getXSize();

    int getZSize();

    int getSliceCount();

    /** The palette character at (x, y, z) of the part. */
    char getC(int x, int y, int z);
}
