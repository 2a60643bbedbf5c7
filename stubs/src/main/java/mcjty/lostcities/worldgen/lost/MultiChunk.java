// Stand-in for Lost Cities' MultiChunk: one area of areasize by areasize chunks. The area is a
// city by the profile's city chance, with a city style from the world style; its multibuildings
// are drawn from the city style and laid where they fit.
package mcjty.lostcities.worldgen.lost;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.lost.cityassets.WorldStyle;

public class MultiChunk {
    private static final Map<ChunkCoord, MultiChunk> AREAS = new HashMap<>();

    /** A chunk's cell (x, z) in a w by h multibuilding, by the multibuilding's id. */
    public record Placed(String name, int x, int z, int w, int h) {
    }

    private final ChunkCoord mc;
    private final int areaSize;
    @Nullable private final CityStyle cityStyle;
    private final Placed[][] cells;

    private MultiChunk(ChunkCoord mc, int areaSize, @Nullable CityStyle cityStyle) {
        this.mc = mc;
        this.areaSize = areaSize;
        this.cityStyle = cityStyle;
        this.cells = new Placed[areaSize][areaSize];
    }

    public static synchronized void clear() {
        AREAS.clear();
    }

    /** The area a chunk lies in, planned on first use. */
    public static synchronized MultiChunk getMultiChunk(ChunkCoord chunk, IDimensionInfo provider) {
        WorldStyle world = provider.getWorldStyle();
        int size = world.getAreaSize();
        ChunkCoord mc = new ChunkCoord(chunk.dimension(), Math.floorDiv(chunk.chunkX(), size), Math.floorDiv(chunk.chunkZ(), size));
        MultiChunk area = AREAS.get(mc);
        if (area == null) {
            Random random = City.random(provider.getSeed(), 0x43495459L, mc.chunkX(), mc.chunkZ());
            CityStyle style = null;
            if (random.nextFloat() < provider.getProfile().cityChance()) {
                String name = world.getRandomCityStyle(random);
                style = name == null ? null : AssetRegistries.CITYSTYLES.get(provider.getWorld(), name);
                if (name != null && style == null) {
                    throw new IllegalArgumentException("World style " + world.getName() + " names city style " + name + ", which is not known");
                }
            }
            area = new MultiChunk(mc, size, style).calculateBuildings(provider);
            AREAS.put(mc, area);
        }
        return area;
    }

    private MultiChunk calculateBuildings(IDimensionInfo provider) {
        if (cityStyle == null) return this;
        Random random = City.random(provider.getSeed(), 0x4d554c54L, mc.chunkX(), mc.chunkZ());
        ChunkCoord corner = new ChunkCoord(mc.dimension(), mc.chunkX() * areaSize, mc.chunkZ() * areaSize);
        for (int draw = Math.max(1, areaSize * areaSize / 25); draw > 0; draw--) {
            String name = cityStyle.getRandomMultiBuilding(random, corner);
            if (name == null) break;
            MultiBuilding mb = AssetRegistries.MULTI_BUILDINGS.get(provider.getWorld(), name);
            if (mb == null) {
                throw new IllegalArgumentException("City style " + cityStyle.getId() + " names multibuilding " + name + ", which is not known");
            }
            int w = mb.getDimX();
            int h = mb.getDimZ();
            if (w > areaSize || h > areaSize) {
                throw new IllegalStateException("Multibuilding " + mb.getId() + " is " + w + " by " + h
                        + " chunks, larger than the world style's areasize of " + areaSize);
            }
            int x0 = random.nextInt(areaSize - w + 1);
            int z0 = random.nextInt(areaSize - h + 1);
            if (free(x0, z0, w, h)) {
                for (int x = 0; x < w; x++) {
                    for (int z = 0; z < h; z++) cells[x0 + x][z0 + z] = new Placed(mb.getId().toString(), x, z, w, h);
                }
            }
        }
        return this;
    }

    private boolean free(int x0, int z0, int w, int h) {
        for (int x = x0; x < x0 + w; x++) {
            for (int z = z0; z < z0 + h; z++) if (cells[x][z] != null) return false;
        }
        return true;
    }

    /** Null where the area is not a city. */
    @Nullable
    public CityStyle getCityStyle() {
        return cityStyle;
    }

    /** The multibuilding cell of a chunk in this area, or null. */
    @Nullable
    public Placed at(ChunkCoord chunk) {
        return cells[chunk.chunkX() - mc.chunkX() * areaSize][chunk.chunkZ() - mc.chunkZ() * areaSize];
    }
}
