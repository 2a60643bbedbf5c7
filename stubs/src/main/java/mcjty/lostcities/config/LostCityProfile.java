// Stand-in for Lost Cities' LostCityProfile: the settings of a generated dimension.
package mcjty.lostcities.config;

/**
 * cityChance: the share of areas (world style areasize chunks square) that are city;
 * buildingChance: the share of a city's chunks outside a multibuilding that get a building.
 */
public record LostCityProfile(String name, float cityChance, float buildingChance, int groundLevel, String worldStyle) {
    public static final LostCityProfile DEFAULT = new LostCityProfile("default", 0.7f, 0.75f, 64, "standard");

    public String getName() {
        return name;
    }
}
