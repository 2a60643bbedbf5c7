// Stand-in for Lost Cities' ILostChunkInfo: what a chunk is planned to hold.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;

public interface ILostChunkInfo {
    /** The multibuilding a chunk is part of, and where in it. */
    record MultiBuildingInfo(ResourceLocation buildingType, int offsetX, int offsetZ, int w, int h) {
    }

    MultiBuildingInfo getMultiBuildingInfo();
}
