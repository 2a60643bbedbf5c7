// Stand-in for Minecraft 1.20.1's Registry: ids to values, plus the values' tags.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    @Nullable
    ResourceLocation m_7981_(T value);

    boolean m_7804_(ResourceLocation id);

    @Nullable
    T m_7745_(@Nullable ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    HolderLookup.RegistryLookup<T> m_255303_();

    /** Replaces every tag of this registry. */
    void bindTags(Map<TagKey<T>, List<T>> tags);

    boolean isIn(TagKey<T> tag, T value);
}
