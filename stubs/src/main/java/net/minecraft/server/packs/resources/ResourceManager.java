// Stand-in for Minecraft 1.20.1's ResourceManager: the data files of all packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under data/<ns>/<folder>/, keyed ns:<folder>/<rest>; the last pack holding one wins. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** As m_214159_, but every pack's copy, first pack first. */
    Map<ResourceLocation, List<Resource>> listResourceStacks(String folder, Predicate<ResourceLocation> filter);
}
