/*
 * Hooks the return of the asset registry lookup. When the multibuilding registry finds no asset
 * for an id, Variants.resolve gets a chance to supply a turned multibuilding. Every other lookup
 * returns what the registry found.
 */
package com.dorvovo.lostcitiesdevtool.mixin;

import com.dorvovo.lostcitiesdevtool.variants.Variants;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A turned multibuilding's id (.r90, .r180, .r270) is in no registry: a multibuilding lookup that
 * finds nothing is answered by the variants, which rebuild it from its base when not cached.
 */
@SuppressWarnings("ALL")
@Mixin(value = RegistryAssetRegistry.class, remap = false)
public abstract class TurnedLookupMixin {

    @Inject(
            method = "get(Lnet/minecraft/world/level/CommonLevelAccessor;"+
                    "Lnet/minecraft/resources/ResourceLocation;)Lmcjty/lostcities/api/ILostCityAsset;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void lostcitiesdevtool$turned(
            CommonLevelAccessor level, ResourceLocation id, CallbackInfoReturnable<ILostCityAsset> ret
    ) {
        // Lookups by name come through here as well; other registries and found assets stay as they are.
        if(ret.getReturnValue() == null && (Object) this == AssetRegistries.MULTI_BUILDINGS) {
            MultiBuilding turned = Variants.resolve(level, id);
            // When resolve also gives null the registry's null stands, so an unknown id still
            // reads as unknown.
            if(turned != null) ret.setReturnValue(turned);
        }
    }

}
