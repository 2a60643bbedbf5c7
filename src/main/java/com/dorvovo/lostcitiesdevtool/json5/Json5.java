/*
 * Widens a resource listing so .json5 files load alongside .json ones. merge starts from the .json
 * map it is given, lists the folder's .json5 files, and adds each one that has no .json twin.
 */
package com.dorvovo.lostcitiesdevtool.json5;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Lets asset files be written as {@code .json5}: a {@code .json5} file is read as the asset of
 * the same name, unless a {@code .json} file of that name is there too, which wins.
 */
public final class Json5 {

    private Json5() {}

    /** The files to read from one folder. */
    public record Merged(Map<ResourceLocation, Resource> files) {}

    /** The given {@code .json} files plus each {@code .json5} file of the folder with no {@code .json} twin. */
    public static Merged merge(ResourceManager manager, String folder, Map<ResourceLocation, Resource> json) {
        // The LinkedHashMap keeps the given .json entries first, in their order, then the added
        // .json5 files.
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>(json);
        Map<ResourceLocation, Resource> json5 = manager.m_214159_(folder, loc -> loc.m_135815_().endsWith(".json5"));
        for (Map.Entry<ResourceLocation, Resource> e : json5.entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.m_135815_();
            // Dropping the last character of the path turns a.json5 into a.json, the key its twin
            // would have in json.
            if (!json.containsKey(new ResourceLocation(file.m_135827_(), path.substring(0, path.length() - 1)))) {
                out.put(file, e.getValue());
            }
        }
        return new Merged(out);
    }
}
