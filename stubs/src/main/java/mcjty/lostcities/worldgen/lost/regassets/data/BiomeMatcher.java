// Stand-in for Lost Cities' BiomeMatcher: {if_all, if_any, excluding} lists of biome ids and #tags.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeMatcher implements Predicate<Holder<Biome>> {
    public static final BiomeMatcher ANY = new BiomeMatcher(List.of(), List.of(), List.of());

    public static final Codec<BiomeMatcher> CODEC = Codec.ofJson(json -> {
        try {
            JsonObject o = json.getAsJsonObject();
            return DataResult.success(new BiomeMatcher(list(o, "if_all"), list(o, "if_any"), list(o, "excluding")));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a biome matcher: " + json);
        }
    });

    private final List<String> all;
    private final List<String> any;
    private final List<String> excluding;

    private BiomeMatcher(List<String> all, List<String> any, List<String> excluding) {
        this.all = all;
        this.any = any;
        this.excluding = excluding;
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private static boolean is(Holder<Biome> biome, String name) {
        return name.startsWith("#")
                ? biome.is(TagKey.m_203882_(Biome.REGISTRY_KEY, new ResourceLocation(name.substring(1))))
                : biome.is(new ResourceLocation(name));
    }

    @Override
    public boolean test(Holder<Biome> biome) {
        for (String n : all) if (!is(biome, n)) return false;
        for (String n : excluding) if (is(biome, n)) return false;
        return any.isEmpty() || any.stream().anyMatch(n -> is(biome, n));
    }
}
