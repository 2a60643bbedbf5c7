// Stand-in for Lost Cities' ILostCityCityStyle.
package mcjty.lostcities.api;

public interface ILostCityCityStyle extends ILostCityAsset {
}
