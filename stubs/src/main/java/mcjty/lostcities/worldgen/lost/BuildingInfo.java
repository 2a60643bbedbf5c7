// Stand-in for Lost Cities' BuildingInfo: the plan of one chunk, with its floors and their parts.
package mcjty.lostcities.worldgen.lost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.LostCityEvent;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;
import mcjty.lostcities.worldgen.lost.cityassets.Style;
import mcjty.lostcities.worldgen.plan.Staged;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraftforge.common.MinecraftForge;

public class BuildingInfo implements ILostChunkInfo {
    private static final Map<ChunkCoord, BuildingInfo> INFOS = new HashMap<>();
    private static final Map<ChunkCoord, LostChunkCharacteristics> CHARACTERISTICS = new HashMap<>();

    public final ChunkCoord coord;
    public final IDimensionInfo provider;
    public boolean isCity;
    public boolean hasBuilding;
    public final MultiPos multiBuildingPos;
    public final ILostCityMultiBuilding multiBuilding;
    public ILostCityBuilding buildingType;
    private final CityStyle cityStyle;
    private int floors;
    private int cellars;
    private BuildingPart[] parts = new BuildingPart[0];
    private CompiledPalette compiledPalette;
    private BuildingInfo xmin;
    private BuildingInfo xmax;
    private BuildingInfo zmin;
    private BuildingInfo zmax;
    private StructureAvoidance.Result structureAvoidance;

    public static synchronized void clear() {
        INFOS.clear();
        CHARACTERISTICS.clear();
    }

    public static synchronized BuildingInfo getBuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        BuildingInfo info = INFOS.get(coord);
        if (info == null) {
            info = new BuildingInfo(coord, provider);
            if (info.structureAvoidance.isKnown()) INFOS.put(coord, info);
        }
        return info;
    }

    public static LostChunkCharacteristics getChunkCharacteristics(ChunkCoord coord, IDimensionInfo provider) {
        synchronized (BuildingInfo.class) {
            return getChunkCharacteristicsLocked(coord, provider);
        }
    }

    private static LostChunkCharacteristics getChunkCharacteristicsLocked(ChunkCoord coord, IDimensionInfo provider) {
        LostChunkCharacteristics ch = CHARACTERISTICS.get(coord);
        if (ch == null) {
            ch = plan(coord, provider);
            MinecraftForge.EVENT_BUS.post(new LostCityEvent.CharacteristicsEvent(ch));
            CHARACTERISTICS.put(coord, ch);
        }
        return ch;
    }

    /**
     * The characteristics and whether they may be cached: not until the structures about the chunk
     * are known. The stand-in world has no structures, so they always may.
     */
    public static synchronized Staged<LostChunkCharacteristics> computeChunkCharacteristics(ChunkCoord coord, IDimensionInfo provider) {
        LostChunkCharacteristics ch = CHARACTERISTICS.get(coord);
        if (ch == null) {
            ch = plan(coord, provider);
            MinecraftForge.EVENT_BUS.post(new LostCityEvent.CharacteristicsEvent(ch));
            CHARACTERISTICS.put(coord, ch);
        }
        return new Staged<>(ch, true);
    }

    /** City or not by area; a multibuilding's cell, else a building by the building chance. */
    private static LostChunkCharacteristics plan(ChunkCoord coord, IDimensionInfo provider) {
        LostChunkCharacteristics ch = new LostChunkCharacteristics();
        WorldGenLevel level = provider.getWorld();
        MultiChunk area = MultiChunk.getMultiChunk(coord, provider);
        CityStyle style = area.getCityStyle();
        if (style == null) return ch;
        ch.isCity = true;
        ch.cityStyle = style;
        MultiChunk.Placed placed = area.at(coord);
        String name;
        if (placed != null) {
            ch.multiBuilding = AssetRegistries.MULTI_BUILDINGS.get(level, placed.name());
            ch.multiPos = new MultiPos(placed.x(), placed.z(), placed.w(), placed.h());
            ch.couldHaveBuilding = true;
            name = ch.multiBuilding.getBuilding(placed.x(), placed.z());
        } else {
            Random random = City.random(provider.getSeed(), 0x4255494cL, coord.chunkX(), coord.chunkZ());
            ch.couldHaveBuilding = random.nextFloat() < provider.getProfile().buildingChance();
            name = ch.couldHaveBuilding ? style.getRandomBuilding(random, coord) : null;
        }
        if (name != null) {
            ch.buildingType = AssetRegistries.BUILDINGS.get(level, name);
            if (ch.buildingType == null) {
                throw new IllegalArgumentException("Building " + name + " is not known (chunk " + coord.chunkX() + ", " + coord.chunkZ() + ")");
            }
            ch.buildingTypeId = ch.buildingType.getId();
        }
        return ch;
    }

    private BuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        this.coord = coord;
        this.provider = provider;
        Staged<LostChunkCharacteristics> staged = computeChunkCharacteristics(coord, provider);
        LostChunkCharacteristics ch = staged.value();
        structureAvoidance = staged.cacheable() ? StructureAvoidance.Result.NONE : StructureAvoidance.Result.UNKNOWN;
        isCity = ch.isCity;
        cityStyle = (CityStyle) ch.cityStyle;
        multiBuildingPos = ch.multiPos;
        multiBuilding = ch.multiBuilding;
        buildingType = ch.buildingType;
        hasBuilding = ch.couldHaveBuilding && ch.buildingType != null;
        if (!hasBuilding) return;
        long seed = provider.getSeed();
        BuildingInfo first = first();
        if (first != null) {
            floors = first.floors;
            cellars = first.cellars;
        } else {
            Random random = City.random(seed, 0x464c4f4fL, coord.chunkX(), coord.chunkZ());
            int min = getMinfloors(cityStyle);
            floors = min + random.nextInt(Math.max(min, getMaxfloors(cityStyle)) - min + 1);
            int minCellars = ((Building) buildingType).getMinCellars();
            cellars = minCellars + random.nextInt(Math.max(minCellars, getMaxcellars(cityStyle)) - minCellars + 1);
        }
        // The chunk's own building gives the parts, one a level by their conditions.
        Building own = (Building) ch.buildingType;
        Random random = City.random(seed, 0x50415254L, coord.chunkX(), coord.chunkZ());
        parts = new BuildingPart[cellars + floors + 1];
        for (int level = -cellars; level <= floors; level++) {
            String name = own.pickPart(level, floors, random);
            if (name == null) continue;
            BuildingPart part = AssetRegistries.PARTS.get(provider.getWorld(), name);
            if (part == null) throw new IllegalArgumentException("Building " + own.getId() + " names part " + name + ", which is not known");
            parts[level + cellars] = part;
        }
    }

    /** The first chunk of this chunk's multibuilding; null outside one and for that chunk itself. */
    @Nullable
    private BuildingInfo first() {
        if (multiBuilding == null || multiBuildingPos.x() == 0 && multiBuildingPos.z() == 0) return null;
        return getBuildingInfo(new ChunkCoord(coord.dimension(),
                coord.chunkX() - multiBuildingPos.x(), coord.chunkZ() - multiBuildingPos.z()), provider);
    }

    /**
     * In this stub the style argument is ignored and the building alone gives the limit, here and
     * in the two methods below; in Lost Cities the profile's floor and cellar counts and the city
     * style's own counts bound these values as well.
     */
    private int getMinfloors(CityStyle style) {
        return ((Building) buildingType).getMinFloors();
    }

    private int getMaxfloors(CityStyle style) {
        return ((Building) buildingType).getMaxFloors();
    }

    private int getMaxcellars(CityStyle style) {
        return ((Building) buildingType).getMaxCellars();
    }

    public int getCityGroundLevel() {
        return provider.getProfile().groundLevel();
    }

    public CityStyle getCityStyle() {
        return cityStyle;
    }

    /**
     * The style's palettes, then the building's refpalette and its own. Every chunk of a
     * multibuilding takes its first chunk's palette, as it takes its floors.
     */
    public CompiledPalette getCompiledPalette() {
        BuildingInfo first = first();
        if (first != null) return first.getCompiledPalette();
        if (compiledPalette == null) {
            WorldGenLevel level = provider.getWorld();
            List<Palette> palettes = new ArrayList<>();
            if (cityStyle != null && cityStyle.getStyle() != null) {
                Style style = AssetRegistries.STYLES.get(level, cityStyle.getStyle());
                if (style == null) throw new IllegalArgumentException("City style " + cityStyle.getId() + " names style " + cityStyle.getStyle() + ", which is not known");
                palettes.addAll(style.pickPalettes(level, City.random(provider.getSeed(), 0x50414c45L, coord.chunkX(), coord.chunkZ())));
            }
            if (buildingType instanceof Building building) {
                String ref = building.getRefPalette();
                if (ref != null) {
                    Palette p = AssetRegistries.PALETTES.get(level, ref);
                    if (p == null) throw new IllegalArgumentException("Building " + building.getId() + " names palette " + ref + ", which is not known");
                    palettes.add(p);
                }
                if (building.getLocalPalette() != null) palettes.add(building.getLocalPalette());
            }
            compiledPalette = new CompiledPalette(palettes.toArray(new Palette[0]));
        }
        return compiledPalette;
    }

    public int getNumFloors() {
        return floors;
    }

    public int getNumCellars() {
        return cellars;
    }

    /** The part of a level (0 ground, below 0 cellars); null where no part's conditions hold. */
    public BuildingPart getFloor(int level) {
        int i = level + cellars;
        return i >= 0 && i < parts.length ? parts[i] : null;
    }

    public ILostCityBuilding getBuilding() {
        return buildingType;
    }

    @Override
    public MultiBuildingInfo getMultiBuildingInfo() {
        return new MultiBuildingInfo(multiBuilding.getId(), multiBuildingPos.x(), multiBuildingPos.z(),
                multiBuildingPos.w(), multiBuildingPos.h());
    }

    // The neighbours, each kept once its plan is final.

    public BuildingInfo getXmin() {
        if (xmin != null) return xmin;
        BuildingInfo n = getBuildingInfo(coord.west(), provider);
        xmin = n;
        return n;
    }

    public BuildingInfo getXmax() {
        if (xmax != null) return xmax;
        BuildingInfo n = getBuildingInfo(coord.east(), provider);
        xmax = n;
        return n;
    }

    public BuildingInfo getZmin() {
        if (zmin != null) return zmin;
        BuildingInfo n = getBuildingInfo(coord.north(), provider);
        zmin = n;
        return n;
    }

    public BuildingInfo getZmax() {
        if (zmax != null) return zmax;
        BuildingInfo n = getBuildingInfo(coord.south(), provider);
        zmax = n;
        return n;
    }
}
