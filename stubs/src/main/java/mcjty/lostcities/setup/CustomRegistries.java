// Stand-in for Lost Cities' CustomRegistries: reads the assets of every pack,
// data/<ns>/lostcities/<kind>/<path>.json with id <ns>:<path>.
package mcjty.lostcities.setup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.MultiChunk;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomRegistries {
    private CustomRegistries() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRegistries.class);

    public static final ResourceKey<Registry<BuildingRE>> BUILDING_REGISTRY_KEY =
            ResourceKey.m_135788_(new ResourceLocation("lostcities", "buildings"));

    /** Fills the asset registries and puts the building registry into the server's registries. */
    public static void reload(ResourceManager manager, Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries) {
        Map<ResourceLocation, BuildingRE> buildings = read(manager, "buildings", json -> new BuildingRE(json));
        AssetRegistries.BUILDINGS.load(buildings);
        AssetRegistries.MULTI_BUILDINGS.load(read(manager, "multibuildings", json -> {
            // buildings[x][z]
            List<List<String>> grid = new ArrayList<>();
            for (JsonElement row : json.getAsJsonArray("buildings")) {
                List<String> cells = new ArrayList<>();
                for (JsonElement cell : row.getAsJsonArray()) cells.add(cell.getAsString());
                grid.add(cells);
            }
            return new MultiBuildingRE(json.get("dimx").getAsInt(), json.get("dimz").getAsInt(), grid);
        }));
        load(manager, "parts", AssetRegistries.PARTS);
        load(manager, "palettes", AssetRegistries.PALETTES);
        load(manager, "citystyles", AssetRegistries.CITYSTYLES);
        load(manager, "styles", AssetRegistries.STYLES);
        load(manager, "worldstyles", AssetRegistries.WORLDSTYLES);
        // Only the buildings get a registry placed among the server's registries here, while Lost
        // Cities itself defines parts, palettes, styles, city styles, world styles and
        // multibuildings as data pack registries of their own.
        MappedRegistry<BuildingRE> registry = new MappedRegistry<>(BUILDING_REGISTRY_KEY);
        buildings.forEach(registry::register);
        registries.put(BUILDING_REGISTRY_KEY, registry);
        BuildingInfo.clear();
        MultiChunk.clear();
    }

    private static void load(ResourceManager manager, String kind, RegistryAssetRegistry<?, AssetRE> registry) {
        registry.load(read(manager, kind, AssetRE::new));
    }

    private static <R> Map<ResourceLocation, R> read(ResourceManager manager, String kind, Function<JsonObject, R> make) {
        String folder = "lostcities/" + kind;
        Map<ResourceLocation, R> out = new TreeMap<>();
        manager.m_214159_(folder, f -> f.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = resource.m_215508_()) {
                R entry = make.apply(JsonParser.parseReader(reader).getAsJsonObject());
                if (entry instanceof AssetRE re) re.setRegistryName(id);
                if (entry instanceof MultiBuildingRE re) re.setRegistryName(id);
                out.put(id, entry);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Lost Cities asset {} could not be read: {}", file, e.toString());
            }
        });
        return out;
    }
}
