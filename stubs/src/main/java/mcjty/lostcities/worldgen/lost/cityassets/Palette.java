// Stand-in for Lost Cities' Palette: {"palette": [{"char", "block", "nbt"?}]}. The block is a
// block state string, optionally with {SNBT}; "nbt" (SNBT) is the block entity tag, written after
// the block is placed.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.lost.regassets.AssetRE;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Palette implements ILostCityAsset {
    public record Entry(BlockState state, @Nullable CompoundTag tag) {
    }

    private final ResourceLocation id;
    final Map<Character, Entry> entries = new HashMap<>();

    public Palette(ResourceLocation id, JsonObject json) {
        this.id = id;
        if (!json.has("palette")) return;
        for (JsonElement e : json.getAsJsonArray("palette")) {
            JsonObject o = e.getAsJsonObject();
            String block = AssetRE.string(o, "block");
            String nbt = AssetRE.string(o, "nbt");
            try {
                BlockStateParser.BlockResult r = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), block, true);
                CompoundTag tag = nbt != null ? TagParser.m_129359_(nbt) : r.f_234750_();
                entries.put(o.get("char").getAsString().charAt(0), new Entry(r.f_234748_(), tag));
            } catch (CommandSyntaxException ex) {
                throw new IllegalArgumentException("Palette " + id + ": " + o + " is not a block: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }
}
