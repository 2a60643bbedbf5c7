// Stand-in for Lost Cities' ILostCityMultiBuilding: a grid of buildings, one a chunk.
package mcjty.lostcities.api;

public interface ILostCityMultiBuilding extends ILostCityAsset {
    int getDimX();

    int getDimZ();

    String getBuilding(int x, int z);
}
