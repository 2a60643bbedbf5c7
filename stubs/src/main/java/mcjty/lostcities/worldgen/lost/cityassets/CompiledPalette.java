// Stand-in for Lost Cities' CompiledPalette: palettes layered, a later one winning per character.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class CompiledPalette {
    private final Map<Character, Palette.Entry> entries = new HashMap<>();

    public CompiledPalette(Palette... palettes) {
        for (Palette p : palettes) entries.putAll(p.entries);
    }

    public CompiledPalette(CompiledPalette other, Palette... palettes) {
        this(palettes);
        other.entries.forEach(entries::putIfAbsent);
    }

    @Nullable
    public BlockState get(char c) {
        Palette.Entry e = entries.get(c);
        return e == null ? null : e.state();
    }

    /** A copy of the character's block entity tag, or null. */
    @Nullable
    public CompoundTag getTag(char c) {
        Palette.Entry e = entries.get(c);
        return e == null || e.tag() == null ? null : e.tag().m_6426_();
    }
}
