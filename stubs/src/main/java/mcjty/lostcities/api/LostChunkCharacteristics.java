// Stand-in for Lost Cities' LostChunkCharacteristics: the plan of one chunk, before its floors.
package mcjty.lostcities.api;

import mcjty.lostcities.worldgen.lost.MultiPos;

import net.minecraft.resources.ResourceLocation;

public class LostChunkCharacteristics {
    public boolean isCity;
    public boolean couldHaveBuilding;
    public MultiPos multiPos = MultiPos.SINGLE;
    public ILostCityCityStyle cityStyle;
    public ILostCityMultiBuilding multiBuilding;
    public ILostCityBuilding buildingType;
    public ResourceLocation buildingTypeId;
}
