/*
 * Wraps Lost Cities' per-chunk terrain generation call inside LostCityFeature.generate in a
 * try/catch. A RuntimeException from one chunk is then recorded in FaultReport with the chunk's
 * coordinates instead of propagating.
 */
package com.dorvovo.lostcitiesdevtool.mixin;

import com.dorvovo.lostcitiesdevtool.diagnostics.FaultReport;

import mcjty.lostcities.worldgen.LostCityFeature;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A chunk whose generation throws is reported with its position, and the server goes on with the
 * chunk as far as it got.
 */
@SuppressWarnings("ALL")
@Mixin(value = LostCityFeature.class, remap = false)
public abstract class GenerationFaultMixin {

    @Redirect(
            method = "generate(Lnet/minecraft/server/level/ServerLevel;"+
                    "Lnet/minecraft/world/level/chunk/LevelChunk;)V",
            at = @At(value = "INVOKE", target =
                    "Lmcjty/lostcities/worldgen/LostCityTerrainFeature;"+
                            "generate(Lnet/minecraft/world/level/chunk/LevelChunk;)V")
    )
    private void lostcitiesdevtool$guard(LostCityTerrainFeature feature, LevelChunk chunk) {
        try {
            // Only RuntimeException is caught; an Error still propagates.
            feature.generate(chunk);
        } catch(RuntimeException e) {
            // The position's two fields go to FaultReport.report in its chunkX, chunkZ order.
            ChunkPos pos = chunk.m_7697_();
            // The report logs it too.
            FaultReport.report(pos.f_45578_, pos.f_45579_, e);
        }
    }

}
