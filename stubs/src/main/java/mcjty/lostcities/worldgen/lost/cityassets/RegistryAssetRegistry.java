// Stand-in for Lost Cities' RegistryAssetRegistry: the assets of one kind, by id, made on first use
// from the entries the last reload read.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityAsset;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

public class RegistryAssetRegistry<T extends ILostCityAsset, R> {
    private final Function<R, T> factory;
    private volatile Map<ResourceLocation, R> entries = Map.of();
    private final Map<ResourceLocation, T> assets = new ConcurrentHashMap<>();

    public RegistryAssetRegistry(Function<R, T> factory) {
        this.factory = factory;
    }

    /** A bare name means the lostcities namespace. */
    public static ResourceLocation id(String name) {
        int c = name.indexOf(':');
        return c < 0 ? new ResourceLocation("lostcities", name) : new ResourceLocation(name.substring(0, c), name.substring(c + 1));
    }

    public void load(Map<ResourceLocation, R> entries) {
        this.entries = Map.copyOf(entries);
        assets.clear();
    }

    @Nullable
    public R entry(ResourceLocation id) {
        return entries.get(id);
    }

    @Nullable
    public T get(CommonLevelAccessor level, String name) {
        return get(level, id(name));
    }

    /**
     * The level is ignored: entries come only from the map last given to load, whereas Lost Cities
     * looks them up in the level's data-pack registry.
     */
    @Nullable
    public T get(CommonLevelAccessor level, ResourceLocation id) {
        T asset = assets.get(id);
        if (asset == null) {
            R entry = entries.get(id);
            if (entry == null) return null;
            asset = factory.apply(entry);
            assets.put(id, asset);
        }
        return asset;
    }
}
