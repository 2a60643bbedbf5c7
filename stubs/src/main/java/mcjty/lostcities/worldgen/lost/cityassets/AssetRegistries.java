// Stand-in for Lost Cities' AssetRegistries: one registry per asset kind.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;

public final class AssetRegistries {
    private AssetRegistries() {
    }

    public static final RegistryAssetRegistry<Building, BuildingRE> BUILDINGS = new RegistryAssetRegistry<>(Building::new);
    public static final RegistryAssetRegistry<MultiBuilding, MultiBuildingRE> MULTI_BUILDINGS = new RegistryAssetRegistry<>(MultiBuilding::new);
    public static final RegistryAssetRegistry<BuildingPart, AssetRE> PARTS = new RegistryAssetRegistry<>(BuildingPart::new);
    public static final RegistryAssetRegistry<Palette, AssetRE> PALETTES =
            new RegistryAssetRegistry<>(re -> new Palette(re.getRegistryName(), re.json()));
    public static final RegistryAssetRegistry<CityStyle, AssetRE> CITYSTYLES = new RegistryAssetRegistry<>(CityStyle::new);
    public static final RegistryAssetRegistry<Style, AssetRE> STYLES = new RegistryAssetRegistry<>(Style::new);
    public static final RegistryAssetRegistry<WorldStyle, AssetRE> WORLDSTYLES = new RegistryAssetRegistry<>(WorldStyle::new);
}
