// Stand-in for Minecraft 1.20.1's BlockStateParser: "ns:block[prop=value,...]{nbt}" and "#ns:tag".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public record BlockResult(BlockState f_234748_, Map<Property<?>, Comparable<?>> f_234749_, @Nullable CompoundTag f_234750_) {
    }

    /**
     * Holds only the tag; Minecraft's TagResult also carries the bracketed properties and the NBT,
     * which this stub parses and then drops.
     */
    public record TagResult(HolderSet<Block> f_234762_) {
    }

    private final HolderLookup<Block> blocks;
    private final String input;
    private final boolean forTesting;
    private final boolean allowNbt;
    private int cursor;
    private final Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
    private final Map<String, String> vagueProperties = new LinkedHashMap<>();
    private ResourceLocation id;
    private BlockState state;
    @Nullable
    private HolderSet<Block> tag;
    @Nullable
    private CompoundTag nbt;

    private BlockStateParser(HolderLookup<Block> blocks, String input, boolean forTesting, boolean allowNbt) {
        this.blocks = blocks;
        this.input = input;
        this.forTesting = forTesting;
        this.allowNbt = allowNbt;
    }

    public static BlockResult m_245437_(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        BlockStateParser parser = new BlockStateParser(blocks, input, false, allowNbt);
        parser.parse();
        return new BlockResult(parser.state, parser.properties, parser.nbt);
    }

    public static Either<BlockResult, TagResult> m_247724_(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        BlockStateParser parser = new BlockStateParser(blocks, input, true, allowNbt);
        parser.parse();
        return parser.tag != null ? Either.right(new TagResult(parser.tag))
                : Either.left(new BlockResult(parser.state, parser.properties, parser.nbt));
    }

    /** The block's id, then every property in name order: "minecraft:oak_log[axis=y]". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String m_116769_(BlockState state) {
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            sb.append('[');
            state.m_61148_().forEach((p, v) -> {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append(p.m_61708_()).append('=').append(((Property) p).m_6940_(v));
            });
            sb.append(']');
        }
        return sb.toString();
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, input, cursor);
    }

    private boolean canRead() {
        return cursor < input.length();
    }

    private char peek() {
        return input.charAt(cursor);
    }

    private void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) cursor++;
    }

    private void parse() throws CommandSyntaxException {
        if (canRead() && peek() == '#') {
            if (!forTesting) throw error("Tags aren't allowed here, only actual blocks");
            cursor++;
            int start = cursor;
            readId();
            var found = blocks.get(TagKey.m_203882_(Registries.f_256747_, id));
            if (found.isEmpty()) {
                cursor = start;
                throw error("Unknown block tag '" + id + "'");
            }
            tag = found.get();
            if (canRead() && peek() == '[') readProperties(true);
        } else {
            int start = cursor;
            readId();
            var found = blocks.get(ResourceKey.m_135785_(Registries.f_256747_, id));
            if (found.isEmpty()) {
                cursor = start;
                throw error("Unknown block type '" + id + "'");
            }
            state = found.get().value().m_49966_();
            if (canRead() && peek() == '[') readProperties(false);
        }
        if (allowNbt && canRead() && peek() == '{') {
            TagParser parser = new TagParser(input, cursor);
            nbt = parser.readStruct();
            cursor = parser.cursor();
        }
    }

    private void readId() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && "0123456789abcdefghijklmnopqrstuvwxyz_:/.-".indexOf(peek()) >= 0) cursor++;
        id = ResourceLocation.m_135820_(input.substring(start, cursor));
        if (id == null) {
            cursor = start;
            throw error("Invalid ID");
        }
    }

    private String readWord() {
        int start = cursor;
        while (canRead() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) cursor++;
        return input.substring(start, cursor);
    }

    private void readProperties(boolean vague) throws CommandSyntaxException {
        cursor++;
        skipWhitespace();
        while (canRead() && peek() != ']') {
            skipWhitespace();
            int start = cursor;
            String key = readWord();
            Property<?> property = vague ? null : state.m_60734_().m_49965_().m_61081_(key);
            if (!vague && property == null) {
                cursor = start;
                throw error("Block " + id + " does not have property '" + key + "'");
            }
            if (vague ? vagueProperties.containsKey(key) : properties.containsKey(property)) {
                cursor = start;
                throw error("Property '" + key + "' can only be set once for block " + id);
            }
            skipWhitespace();
            if (!canRead() || peek() != '=') throw error("Expected value for property '" + key + "' on block " + id);
            cursor++;
            skipWhitespace();
            int valueStart = cursor;
            String value = readWord();
            if (vague) {
                vagueProperties.put(key, value);
            } else {
                set(property, value, valueStart);
            }
            skipWhitespace();
            if (canRead() && peek() == ',') {
                cursor++;
                continue;
            }
            if (canRead() && peek() != ']') throw error("Expected closing ] for block state properties");
        }
        if (!canRead()) throw error("Expected closing ] for block state properties");
        cursor++;
    }

    private <T extends Comparable<T>> void set(Property<T> property, String value, int valueStart) throws CommandSyntaxException {
        var parsed = property.m_6215_(value);
        if (parsed.isEmpty()) {
            cursor = valueStart;
            throw error("Block " + id + " does not accept '" + value + "' for " + property.m_61708_() + " property");
        }
        state = state.m_61124_(property, parsed.get());
        properties.put(property, parsed.get());
    }
}
