// Stand-in for Lost Cities' MultiBuilding: buildings laid over dimx by dimz chunks.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;

import net.minecraft.resources.ResourceLocation;

public class MultiBuilding implements ILostCityMultiBuilding {
    private final MultiBuildingRE re;

    public MultiBuilding(MultiBuildingRE re) {
        this.re = re;
    }

    @Override
    public ResourceLocation getId() {
        return re.getRegistryName();
    }

    @Override
    public int getDimX() {
        return re.getDimX();
    }

    @Override
    public int getDimZ() {
        return re.getDimZ();
    }

    @Override
    public String getBuilding(int x, int z) {
        return re.getBuildings().get(x).get(z);
    }
}
