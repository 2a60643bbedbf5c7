// Stand-in for Lost Cities' WorldStyle: {multisettings: {areasize (10)}, citystyles: [{factor,
// citystyle}]}.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.data.ObjectSelector;

import net.minecraft.resources.ResourceLocation;

public class WorldStyle implements ILostCityAsset {
    private final ResourceLocation id;
    private final int areaSize;
    private final List<ObjectSelector> cityStyles;

    public WorldStyle(AssetRE re) {
        id = re.getRegistryName();
        JsonObject multi = re.json().getAsJsonObject("multisettings");
        areaSize = multi == null ? 10 : AssetRE.intOf(multi, "areasize", 10);
        cityStyles = ObjectSelector.list(re.json().get("citystyles"), "citystyle");
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    public String getName() {
        return id.toString();
    }

    /** Multibuildings are planned per area of this many chunks square. */
    public int getAreaSize() {
        return areaSize;
    }

    @Nullable
    public String getRandomCityStyle(Random random) {
        return ObjectSelector.pick(cityStyles, random);
    }
}
