// Stand-in for Lost Cities' Building: {parts: [{part, floor?, range "lo,hi"?, top?, ground?,
// cellar?}], minfloors, maxfloors, mincellars, maxcellars, refpalette, palette (inline)}.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;

import net.minecraft.resources.ResourceLocation;

public class Building implements ILostCityBuilding {
    private final ResourceLocation id;
    private final JsonObject json;
    @Nullable private final Palette palette;

    public Building(BuildingRE re) {
        id = re.getRegistryName();
        json = re.json();
        palette = json.has("palette") ? new Palette(id, json.getAsJsonObject("palette")) : null;
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    /** A negative or missing count takes the stand-in profile's default. */
    private int count(String key, int def) {
        int v = AssetRE.intOf(json, key, -1);
        return v < 0 ? def : v;
    }

    public int getMinFloors() {
        return count("minfloors", 1);
    }

    public int getMaxFloors() {
        return count("maxfloors", 3);
    }

    public int getMinCellars() {
        return count("mincellars", 0);
    }

    public int getMaxCellars() {
        return count("maxcellars", 0);
    }

    @Nullable
    public String getRefPalette() {
        return AssetRE.string(json, "refpalette");
    }

    @Nullable
    public Palette getLocalPalette() {
        return palette;
    }

    /** One of the parts whose conditions hold at this level (0 ground, below 0 cellars), or null. */
    @Nullable
    public String pickPart(int level, int floors, Random random) {
        List<String> fits = new ArrayList<>();
        if (json.has("parts")) {
            for (JsonElement e : json.getAsJsonArray("parts")) {
                JsonObject o = e.getAsJsonObject();
                if (matches(o, level, floors)) fits.add(o.get("part").getAsString());
            }
        }
        return fits.isEmpty() ? null : fits.get(random.nextInt(fits.size()));
    }

    private static boolean matches(JsonObject o, int level, int floors) {
        if (o.has("floor") && o.get("floor").getAsInt() != level) return false;
        if (o.has("range")) {
            String[] r = o.get("range").getAsString().split(",");
            if (level < Integer.parseInt(r[0].trim()) || level > Integer.parseInt(r[1].trim())) return false;
        }
        if (o.has("top") && o.get("top").getAsBoolean() != (level == floors)) return false;
        if (o.has("ground") && o.get("ground").getAsBoolean() != (level == 0)) return false;
        return !o.has("cellar") || o.get("cellar").getAsBoolean() == level < 0;
    }
}
