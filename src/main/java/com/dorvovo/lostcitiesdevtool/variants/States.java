package com.dorvovo.lostcitiesdevtool.variants;

import com.mojang.datafixers.util.Either;
import com.dorvovo.lostcitiesdevtool.core.VariantKeys;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block state helpers: turning a state, carrying property values from one state to another, and
 * reading a state or a tag out of a block string. The variant data itself lives in
 * {@link Variants}, {@link Skins} and {@link VariantData}.
 *
 * <p>Turning asks Minecraft to rotate the state first; when that changes nothing, the directional
 * properties are turned by name instead.
 */
public final class States {

    private States() {
    }

    /**
     * Blocks whose state is never turned.
     */
    public static final TagKey<Block> KEEP_FACING = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("lostcities_devtool", "keep_facing"));

    /**
     * Blocks that are turned only through their "facing" property.
     */
    public static final TagKey<Block> TURN_FACING = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("lostcities_devtool", "turn_facing"));

    /**
     * Blocks that settle.
     */
    public static final TagKey<Block> SETTLE = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("lostcities_devtool", "settle"));

    /**
     * A compiled block string: a block with the property values it names, or the tag when the
     * string was a "#" tag instead.
     */
    public record Match(@Nullable Block block, Map<String, String> props, @Nullable TagKey<Block> tag) {

        /**
         * A tag match ignores block and props. Otherwise each named property must exist on the
         * block and match by value name, so an empty props map matches every state of the block.
         */
        public boolean test(BlockState s) {
            if (tag != null) {
                return s.m_204336_(tag);
            }
            if (block == null || s.m_60734_() != block) {
                return false;
            }
            for (var e : props.entrySet()) {
                Property<?> p = s.m_60734_().m_49965_().m_61081_(e.getKey());
                if (p == null || !name(s, p).equals(e.getValue())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * ConcurrentHashMap cannot hold null values, so failed parses are cached as Optional.empty and
     * are not retried until clear().
     */
    private static final Map<String, Optional<Match>> MATCHES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<BlockState>> STATES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Map<String, String>>> PROPS = new ConcurrentHashMap<>();

    /** Drop the block-string caches. */
    static void clear() {
        // PROPS entries are built only after state() parsed the same string, so all three caches
        // are dropped together.
        MATCHES.clear();
        STATES.clear();
        PROPS.clear();
    }

    /** The compiled match for a block string -- a concrete block or a "#" tag; null when it does not parse. */
    @Nullable
    public static Match match(String key) {
        return MATCHES.computeIfAbsent(key, States::compile).orElse(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Optional<Match> compile(String key) {
        // Any parse exception becomes an empty Optional, which match() turns into null.
        try {
            Either<BlockStateParser.BlockResult, BlockStateParser.TagResult> r =
                    BlockStateParser.m_247724_(BuiltInRegistries.f_256975_.m_255303_(), key, false);
            if (r.left().isPresent()) {
                BlockStateParser.BlockResult b = r.left().get();
                Map<String, String> props = new LinkedHashMap<>();
                for (var e : b.f_234749_().entrySet()) {
                    // Values are kept as their string names so test() can compare them with
                    // name(s, p).
                    props.put(e.getKey().m_61708_(), valueName(e.getKey(), e.getValue()));
                }
                return Optional.of(new Match(b.f_234748_().m_60734_(), props, null));
            }
            var set = r.right().get().f_234762_();
            var tag = set.m_245234_();
            // A tag result without a tag key compiles to empty, so match() returns null for it.
            return tag.<Match>map(t -> new Match(null, Map.of(), t));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * The block state a string names, or null when it does not parse.
     */
    @Nullable
    public static BlockState state(String s) {
        return STATES.computeIfAbsent(s, k -> {
            try {
                BlockStateParser.BlockResult r = BlockStateParser.m_245437_(
                        BuiltInRegistries.f_256975_.m_255303_(), k, false);
                return Optional.of(r.f_234748_());
            } catch (Exception e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * The bracketed property=value pairs of a block string, by name.
     */
    private static Map<String, String> named(String s) {
        // The hand split runs only on strings that parse as a state. Strings that do not parse
        // give an empty map, which is not cached as a value.
        return PROPS.computeIfAbsent(s, k -> {
            if (state(k) == null) {
                return Optional.empty();
            }
            Map<String, String> m = new LinkedHashMap<>();
            int open = k.indexOf('[');
            int close = k.lastIndexOf(']');
            if (open >= 0 && close > open) {
                // Example: "minecraft:oak_stairs[facing=east, half=top]" gives {facing=east,
                // half=top}, in written order. A pair with no '=' or a leading '=' is skipped.
                for (String pair : k.substring(open + 1, close).split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        m.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            return Optional.of(m);
        }).orElse(Map.of());
    }

    /**
     * The state to put in place of {@code from}: the block {@code to} names, in its default state, with every
     * property of {@code from} that it also has carried over, and then the properties {@code to} names on top.
     * Returns {@code from} when {@code to} does not parse.
     */
    public static BlockState replace(BlockState from, String to) {
        BlockState target = state(to);
        if (target == null) {
            return from;
        }
        // same block and no properties named: nothing to change
        if (target.m_60734_() == from.m_60734_() && named(to).isEmpty()) {
            return from;
        }
        // Start from the default state, carry from's values, then apply to's named values last so
        // they win. Example: from oak stairs facing east, to "minecraft:stone_stairs[half=top]"
        // gives stone stairs facing east, half top.
        BlockState out = target.m_60734_().m_49966_();
        for (Property<?> p : from.m_61147_()) {
            out = carry(out, p.m_61708_(), name(from, p));
        }
        for (var e : named(to).entrySet()) {
            out = carry(out, e.getKey(), e.getValue());
        }
        return out;
    }

    private static BlockState carry(BlockState s, String name, String value) {
        // A property name the block lacks is skipped without error.
        Property<?> p = s.m_60734_().m_49965_().m_61081_(name);
        if (p == null) {
            return s;
        }
        return set(s, p, value);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String value) {
        // A value the property cannot parse leaves the state unchanged.
        var v = p.m_6215_(value);
        return v.isPresent() ? s.m_61124_(p, v.get()) : s;
    }

    static String name(BlockState s, Property<?> p) {
        return valueName(p, s.m_61143_(p));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property p, Comparable v) {
        return p.m_6940_(v);
    }

    // -----------------------------------------------------------------------
    // Turning
    // -----------------------------------------------------------------------

    /**
     * The rotation for so many quarter turns.
     */
    public static Rotation rotation(int quarters) {
        // floorMod keeps negative and large counts in 0..3. For example, -1 gives 3
        // (COUNTERCLOCKWISE_90) and 5 gives 1.
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * A state turned so many quarter turns. Minecraft's rotation is tried first; when it leaves the
     * state as it was, the directional properties are turned by name instead.
     */
    public static BlockState turn(BlockState s, int quarters) {
        int q = Math.floorMod(quarters, 4);
        // Zero turns and KEEP_FACING blocks come back as the same instance.
        if (q == 0 || s.m_60795_() || s.m_204336_(KEEP_FACING)) {
            return s;
        }
        // only the "facing" property turns for these
        if (s.m_204336_(TURN_FACING)) {
            Property<?> f = s.m_60734_().m_49965_().m_61081_("facing");
            // A TURN_FACING block without a "facing" property is not turned at all.
            return f != null ? set(s, f, VariantKeys.turnSideName(name(s, f), q)) : s;
        }
        BlockState t = s.m_60717_(rotation(q));
        // States are compared by reference. Only a rotation that yields the very same state falls
        // back to turning by name.
        return t == s ? byName(s, q) : t;
    }

    private static final String[] SIDE_NAMES = {"north", "east", "south", "west"};

    /**
     * Turns a state through its property names: facings turn, x and z axes swap on odd turns, a
     * 16-step rotation advances, and the values of four same-typed side properties move round.
     */
    static BlockState byName(BlockState s, int q) {
        if (s.m_61148_().isEmpty()) {
            return s;
        }
        BlockState t = s;
        // Values are read from the unturned s and written to t, so each property turns once from
        // its original value.
        for (Property<?> p : s.m_61147_()) {
            String v = name(s, p);
            switch (p.m_61708_()) {
                case "facing", "horizontal_facing" -> t = set(t, p, VariantKeys.turnSideName(v, q));
                case "axis" -> {
                    // y never changes, and even turns leave x and z as they are.
                    if (((q & 1) == 1) && (v.equals("x") || v.equals("z"))) {
                        t = set(t, p, v.equals("x") ? "z" : "x");
                    }
                }
                case "rotation" -> {
                    if (p instanceof IntegerProperty && p.m_6908_().size() == 16) {
                        // One quarter turn is 4 of the 16 steps. Example: rotation 14 turned once
                        // gives (14 + 4) mod 16 = 2.
                        t = set(t, p, String.valueOf(Math.floorMod(Integer.parseInt(v) + 4 * q, 16)));
                    }
                }
                default -> {
                }
            }
        }
        // a state with all four side properties of the same type has their values moved round too
        Property<?>[] sides = new Property[4];
        String[] values = new String[4];
        for (int i = 0; i < 4; i++) {
            sides[i] = s.m_60734_().m_49965_().m_61081_(SIDE_NAMES[i]);
            // If any side is absent or differs from north in m_61709_(), only the per-property
            // turns above apply.
            if (sides[i] == null || sides[i].m_61709_() != sides[0].m_61709_()) {
                return t;
            }
            values[i] = name(s, sides[i]);
        }
        for (int i = 0; i < 4; i++) {
            // SIDE_NAMES runs clockwise, so the value at side i moves to side i+q. With q = 1,
            // north's value goes to east and west's goes to north.
            t = set(t, sides[(i + q) % 4], values[i]);
        }
        return t;
    }

    private static boolean isSide(String v) {
        // whether the name is a horizontal direction
        Direction d = Direction.m_122402_(v);
        return d != null && d.m_122434_().m_122479_();
    }

    /**
     * This needs a namespaced id followed by brackets, so bare ids and ids without a namespace
     * pass through untouched. Group 1 is the id.
     */
    private static final java.util.regex.Pattern STATE =
            java.util.regex.Pattern.compile("([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)\\[([^\\]]*)\\]");

    /**
     * Turn every bracketed block state in a command (a setblock, a fill) so many quarter turns. Only the
     * properties the command names are written back, with their turned values; property names that are
     * horizontal sides turn with the state. States that do not parse stay as written.
     */
    public static String turnCommandStates(String command, int quarters) {
        int q = Math.floorMod(quarters, 4);
        if (q == 0) {
            return command;
        }
        var m = STATE.matcher(command);
        var sb = new StringBuilder();
        while (m.find()) {
            String whole = m.group();
            BlockState s = state(whole);
            if (s == null) {
                // quoteReplacement stops '$' and '\' in command text being read as group
                // references.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(whole));
                continue;
            }
            BlockState t = turn(s, q);
            StringBuilder props = new StringBuilder();
            // Only keys written in the command come back out. Example:
            // "minecraft:oak_stairs[facing=north]" turned once gives "[facing=east]". A fence's
            // "north=true" becomes "east=" plus the turned state's east value.
            for (String key : named(whole).keySet()) {
                // a property named after a side is renamed to the side it turns to
                String turnedKey = isSide(key) ? VariantKeys.turnSideName(key, q) : key;
                Property<?> p = t.m_60734_().m_49965_().m_61081_(turnedKey);
                if (p == null) {
                    // A key the turned block no longer has is dropped from the output.
                    continue;
                }
                if (props.length() > 0) {
                    props.append(',');
                }
                props.append(turnedKey).append('=').append(name(t, p));
            }
            // The id is written back exactly as it appeared; only the bracket contents change.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(1) + "[" + props + "]"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Carry a command's block states through a skin map: the block id is swapped for the mapped block and
     * the named properties it still has are written back. States that do not parse, or that the map leaves
     * unchanged, stay as written; a bare id stays bare.
     */
    public static String mapCommandStates(String command, Skins.Compiled map) {
        // The brackets are optional here, so bare ids match too. In that case group 2 is null.
        var m = java.util.regex.Pattern
                .compile("([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)(\\[[^\\]]*\\])?")
                .matcher(command);
        var sb = new StringBuilder();
        while (m.find()) {
            String whole = m.group();
            BlockState s = state(whole);
            if (s == null) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(whole));
                continue;
            }
            BlockState t = map.apply(s);
            // The comparison is by reference. A state the map returns as the same instance keeps
            // its original text, including formatting.
            if (t == s) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(whole));
                continue;
            }
            String id = BuiltInRegistries.f_256975_
                    .m_7981_(t.m_60734_()).toString();
            StringBuilder props = new StringBuilder();
            // Keys are not renamed here, because a skin map does not turn the state.
            for (String key : named(whole).keySet()) {
                Property<?> p = t.m_60734_().m_49965_().m_61081_(key);
                if (p == null) {
                    continue;
                }
                if (props.length() > 0) {
                    props.append(',');
                }
                props.append(key).append('=').append(name(t, p));
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                    m.group(2) == null ? id : id + "[" + props + "]"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
