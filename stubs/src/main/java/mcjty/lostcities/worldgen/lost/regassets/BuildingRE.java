// Stand-in for Lost Cities' BuildingRE: a building file as read from the packs.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonObject;

public class BuildingRE extends AssetRE {
    public BuildingRE(JsonObject json) {
        super(json);
    }
}
