// Stand-in for Lost Cities' registry entries (the *RE classes): an asset file's JSON and its id.
package mcjty.lostcities.worldgen.lost.regassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class AssetRE {
    private final JsonObject json;
    private ResourceLocation name;

    public AssetRE(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() {
        return json;
    }

    public ResourceLocation getRegistryName() {
        return name;
    }

    public AssetRE setRegistryName(ResourceLocation name) {
        this.name = name;
        return this;
    }

    public static int intOf(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : def;
    }

    @Nullable
    public static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
