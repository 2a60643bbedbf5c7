// Stand-in for Lost Cities' CityStyle: {style, inherit, selectors: {buildings, multibuildings:
// [{factor, value}]}}. A style's own selectors come before those it inherits; its own style wins.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.data.ObjectSelector;

import net.minecraft.resources.ResourceLocation;

public class CityStyle implements ILostCityCityStyle {
    private final ResourceLocation id;
    private final List<ObjectSelector> buildings = new ArrayList<>();
    private final List<ObjectSelector> multiBuildings = new ArrayList<>();
    @Nullable private String style;

    public CityStyle(AssetRE re) {
        id = re.getRegistryName();
        Set<ResourceLocation> seen = new HashSet<>();
        for (AssetRE at = re; at != null && seen.add(at.getRegistryName()); ) {
            JsonObject json = at.json();
            JsonObject selectors = json.getAsJsonObject("selectors");
            if (selectors != null) {
                buildings.addAll(ObjectSelector.list(selectors.get("buildings"), "value"));
                multiBuildings.addAll(ObjectSelector.list(selectors.get("multibuildings"), "value"));
            }
            if (style == null) style = AssetRE.string(json, "style");
            String inherit = AssetRE.string(json, "inherit");
            at = inherit == null ? null : AssetRegistries.CITYSTYLES.entry(RegistryAssetRegistry.id(inherit));
        }
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Nullable
    public String getStyle() {
        return style;
    }

    public List<ObjectSelector> getMultiBuildingSelector() {
        return multiBuildings;
    }

    @Nullable
    public String getRandomBuilding(Random random, ChunkCoord coord) {
        return ObjectSelector.pick(buildings, random);
    }

    @Nullable
    public String getRandomMultiBuilding(Random random, ChunkCoord coord) {
        return ObjectSelector.pick(multiBuildings, random);
    }
}
