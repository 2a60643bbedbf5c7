// Stand-in for Lost Cities' BuildingPart: {xsize, zsize (16 each by default), slices: one per y from
// the bottom, each a list of zsize rows (one per z) of xsize characters (one per x), refpalette or
// an inline palette}.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

public class BuildingPart implements IBuildingPart, ILostCityAsset {
    private final ResourceLocation id;
    private final int xsize;
    private final int zsize;
    private final String[][] slices;
    @Nullable private final String refPalette;
    @Nullable private final Palette palette;

    public BuildingPart(AssetRE re) {
        JsonObject json = re.json();
        id = re.getRegistryName();
        xsize = AssetRE.intOf(json, "xsize", 16);
        zsize = AssetRE.intOf(json, "zsize", 16);
        JsonArray list = json.getAsJsonArray("slices");
        slices = new String[list.size()][];
        for (int y = 0; y < slices.length; y++) {
            JsonArray rows = list.get(y).getAsJsonArray();
            slices[y] = new String[rows.size()];
            for (int z = 0; z < rows.size(); z++) slices[y][z] = rows.get(z).getAsString();
        }
        refPalette = AssetRE.string(json, "refpalette");
        palette = json.has("palette") ? new Palette(id, json.getAsJsonObject("palette")) : null;
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String getName() {
        return id.toString();
    }

    @Override
    @Nullable
    public Palette getLocalPalette(CommonLevelAccessor level) {
        return refPalette != null ? AssetRegistries.PALETTES.get(level, refPalette) : palette;
    }

    @Override
    public int getXSize() {
        return xsize;
    }

    @Override
    public int getZSize() {
        return zsize;
    }

    @Override
    public int getSliceCount() {
        return slices.length;
    }

    @Override
    public char getC(int x, int y, int z) {
        return slices[y][z].charAt(x);
    }
}
