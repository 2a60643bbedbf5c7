/*
 * Runs at the start of Lost Cities' generatePart. When GenContext has variant data for the part,
 * it cancels the original and places the part itself. Each column is moved through the variant
 * turn and the driver is set there. Each slice's character then goes through the palette, the
 * context's mapping and its state turn before the block is added. KEEP sends blocks through
 * KeptDriver and SETTLE queues them for Settle. Palette tags are written at each block, with
 * command block commands passed through the context.
 */
package com.dorvovo.lostcitiesdevtool.mixin;

import com.dorvovo.lostcitiesdevtool.core.VariantKeys;
import com.dorvovo.lostcitiesdevtool.variants.GenContext;
import com.dorvovo.lostcitiesdevtool.variants.KeptDriver;
import com.dorvovo.lostcitiesdevtool.variants.Settle;
import com.dorvovo.lostcitiesdevtool.variants.Variants;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.CommandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The generation hook: a part whose building or own asset declares variants (a turn, a skin,
 * style rules, connections) is placed here instead of by Lost Cities.
 */
@SuppressWarnings("ALL")
@Mixin(value = LostCityTerrainFeature.class, remap = false)
public abstract class GenerationMixin {

    @Shadow @Final private ChunkDriver driver;

    @Shadow private void writeTag(BlockPos pos, CompoundTag tag) { throw new AssertionError(); }

    @Inject(
            method = "generatePart(Lmcjty/lostcities/worldgen/lost/BuildingInfo;"+
                    "Lmcjty/lostcities/worldgen/lost/cityassets/IBuildingPart;"+
                    "Lmcjty/lostcities/worldgen/lost/Transform;III)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lostcitiesdevtool$part(
            BuildingInfo info, IBuildingPart part, Transform transform, int ox, int oy, int oz, CallbackInfo ci
    ) {
        GenContext ctx = GenContext.of(info, part, oy);
        // Without a context nothing changes, and Lost Cities places the part itself.
        if(ctx == null) return;
        // Once cancelled, Lost Cities' own placement of this part never runs, so the loops below
        // must place every block.
        ci.cancel();
        CompiledPalette palette = ctx.palette(part);
        // The building's turn takes the place of the given transform, positions and states alike.
        Transform turn = Variants.transform(ctx.quarters());
        // keep and settle come from one connections value, so at most one is true; with neither,
        // blocks are simply added.
        boolean keep = ctx.connections == VariantKeys.Connections.KEEP;
        boolean settle = ctx.connections == VariantKeys.Connections.SETTLE;
        for(int x = 0; x < part.getXSize(); x++) {
            for(int z = 0; z < part.getZSize(); z++) {
                // The part offsets are added to the origin before turning, and the turned x and z
                // come back in at[0] and at[1].
                int[] at = turn.turn(ox + x, oz + z);
                driver.current(at[0], oy, at[1]);
                for(int y = 0; y < part.getSliceCount(); y++) {
                    char c = part.getC(x, y, z);
                    BlockState state = palette.get(c);
                    // A character the palette lacks throws rather than leaving a gap; the message
                    // names the part and the character.
                    if(state == null)
                        throw new IllegalStateException("Part " + part.getName() + " uses '" + c
                                + "', which its palette does not have");
                    // Skins and rules see the block as drawn, before it turns.
                    state = ctx.turn(ctx.map(c, state));
                    // The position is read before the block is added, so the tag and the settle
                    // entry go to this block.
                    BlockPos pos = driver.getCurrent();
                    // A kept block is placed as it is and its neighbours leave it alone.
                    if(keep) ((KeptDriver) driver).lostcitiesdevtool$addKept(state);
                    else driver.add(state);
                    // Settled once the chunks around are loaded, so shapes across the edge come out right.
                    if(settle && Settle.settles(state)) Settle.enqueue(ctx.level(), pos);
                    CompoundTag tag = palette.getTag(c);
                    if(tag != null) {
                        if(state.m_60734_() instanceof CommandBlock && tag.m_128441_("Command"))
                            tag.m_128359_("Command", ctx.command(tag.m_128461_("Command")));
                        writeTag(pos, tag);
                    }
                }
            }
        }
    }

}
