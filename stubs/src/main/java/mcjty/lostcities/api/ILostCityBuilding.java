// Stand-in for Lost Cities' ILostCityBuilding.
package mcjty.lostcities.api;

public interface ILostCityBuilding extends ILostCityAsset {
}
