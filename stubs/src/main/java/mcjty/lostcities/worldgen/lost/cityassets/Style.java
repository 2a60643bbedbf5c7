// Stand-in for Lost Cities' Style: {randompalettes: [[{factor, palette}]]}, one palette drawn from
// each group.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.data.ObjectSelector;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

public class Style implements ILostCityAsset {
    private final ResourceLocation id;
    private final List<List<ObjectSelector>> groups = new ArrayList<>();

    public Style(AssetRE re) {
        id = re.getRegistryName();
        if (re.json().has("randompalettes")) {
            for (JsonElement g : re.json().getAsJsonArray("randompalettes")) groups.add(ObjectSelector.list(g, "palette"));
        }
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    public List<Palette> pickPalettes(CommonLevelAccessor level, Random random) {
        List<Palette> out = new ArrayList<>();
        for (List<ObjectSelector> group : groups) {
            String name = ObjectSelector.pick(group, random);
            if (name == null) continue;
            Palette p = AssetRegistries.PALETTES.get(level, name);
            if (p == null) throw new IllegalArgumentException("Style " + id + " names palette " + name + ", which is not known");
            out.add(p);
        }
        return out;
    }
}
