// Stand-in for Lost Cities' MultiBuildingRE: a multibuilding's size and its buildings [x][z].
package mcjty.lostcities.worldgen.lost.regassets;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class MultiBuildingRE {
    private final int dimX;
    private final int dimZ;
    private final List<List<String>> buildings;
    private ResourceLocation name;

    public MultiBuildingRE(int dimX, int dimZ, List<List<String>> buildings) {
        this.dimX = dimX;
        this.dimZ = dimZ;
        this.buildings = buildings;
    }

    public MultiBuildingRE setRegistryName(ResourceLocation name) {
        this.name = name;
        return this;
    }

    public ResourceLocation getRegistryName() {
        return name;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimZ() {
        return dimZ;
    }

    public List<List<String>> getBuildings() {
        return buildings;
    }
}
