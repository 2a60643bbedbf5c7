/*
 * A reload listener that records and logs what the asset check found. The prepare step counts Lost
 * Cities asset files across the seven kind folders. The apply step pairs that count with
 * VariantData's current findings and the validate-on-load flag in one Last, published through a
 * volatile field, and logs each finding. It only reads findings, so it relies on VariantData's
 * apply having run earlier in the same reload.
 */
package com.dorvovo.lostcitiesdevtool.validate;

import com.dorvovo.lostcitiesdevtool.core.Finding;
import com.dorvovo.lostcitiesdevtool.json5.Json5;
import com.dorvovo.lostcitiesdevtool.platform.Config;
import com.dorvovo.lostcitiesdevtool.platform.LostCitiesDevTool;
import com.dorvovo.lostcitiesdevtool.variants.VariantData;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The load check: after each load, keeps what {@link VariantData} found in the Lost Cities asset
 * files and logs it. Added after VariantData, so its apply sees the new findings.
 */
public final class ValidationListener extends SimplePreparableReloadListener<Integer> {

    /** The latest load: its findings, whether they were checked at all, and how many files were read. */
    public record Last(List<Finding> findings, boolean checked, int files) {}

    /**
     * Kind folders looked up under "lostcities/" in every namespace the manager holds.
     */
    private static final List<String> KINDS = List.of(
            "buildings", "multibuildings", "parts", "citystyles", "styles", "palettes", "worldstyles");

    /**
     * Volatile, so a reader on another thread sees the new Last as soon as apply stores it.
     */
    private static volatile Last last;

    /** Null before the first load. */
    @Nullable
    public static Last last() {
        return last;
    }

    /** Counts the asset files, as VariantData chooses them. */
    @Override
    protected Integer m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        // The counts of all seven kinds are summed into the one number handed to apply.
        int files = 0;
        for (String kind : KINDS) {
            String folder = "lostcities/" + kind;
            Map<ResourceLocation, Resource> json = manager.m_214159_(folder, loc -> loc.m_135815_().endsWith(".json"));
            // When JSON5 files are accepted, Json5.merge's file list is counted instead of the
            // plain .json matches. Otherwise only the .json files count.
            files += Config.acceptJson5Extension() ? Json5.merge(manager, folder, json).files().size() : json.size();
        }
        return files;
    }

    @Override
    protected void m_5787_(Integer files, ResourceManager manager, ProfilerFiller profiler) {
        // `checked` copies the config flag as it is at apply time, not as it was during prepare.
        Last now = new Last(VariantData.current().findings(), Config.validateOnLoad(), files);
        // Findings and file count are replaced together in one record, so a reader never mixes two
        // loads.
        last = now;
        for (Finding f : now.findings()) {
            // Only ERROR is logged as an error; every other severity is logged as a warning.
            if (f.severity() == Finding.Severity.ERROR) {
                LostCitiesDevTool.LOGGER.error("{}: {}. {}", f.location(), f.message(), f.fix());
            } else {
                LostCitiesDevTool.LOGGER.warn("{}: {}. {}", f.location(), f.message(), f.fix());
            }
        }
    }
}
