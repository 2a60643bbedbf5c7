package com.dorvovo.lostcitiesdevtool.schem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Blockwise difference of two {@link BlockVolume}s */
public final class Diff {

    /** Properties that change when a block is used or powered */
    private static final Set<String> USED = Set.of("open", "powered", "lit", "triggered");
    /**
     * byLevel groups y by integer division: y 0–5 fall in level 0, and y 6–11 in level 1.
     */
    private static final int STRIDE = 6;

    private Diff() {}

    /**
     * One changed cell: its position, the kind of change, the states and tags on each side.
     * @param sideEffect what the change suggests happened beyond a state change, if anything
     */
    public record Cell(
            int x, int y, int z,
            String kind, BlockState wasState, BlockState nowState,
            @Nullable CompoundTag wasTag, @Nullable CompoundTag nowTag,
            @Nullable String sideEffect) {

        public String was() {
            return BlockStateParser.m_116769_(wasState);
        }

        public String now() {
            return BlockStateParser.m_116769_(nowState);
        }

        /** JSON view; changed properties are listed as [was, now] pairs */
        public JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
            o.addProperty("kind", kind);
            o.addProperty("was", was());
            o.addProperty("now", now());
            // Per-property pairs appear only when the block is kept but its state differs. Block
            // swaps show just was and now.
            if (wasState.m_60734_() == nowState.m_60734_() && wasState != nowState) {
                JsonObject properties = new JsonObject();
                for (Property<?> property : wasState.m_61147_()) {
                    if (!wasState.m_61143_(property).equals(nowState.m_61143_(property))) {
                        JsonArray pair = new JsonArray();
                        pair.add(value(wasState, property));
                        pair.add(value(nowState, property));
                        properties.add(property.m_61708_(), pair);
                    }
                }
                o.add("properties", properties);
            }
            // Tag text is written when the tags differ on either side, or when the change is a tag
            // change.
            if (kind.equals("tag") || (wasTag == null) != (nowTag == null) || wasTag != null && !wasTag.equals(nowTag)) {
                if (wasTag != null) o.addProperty("wasTag", wasTag.toString());
                if (nowTag != null) o.addProperty("nowTag", nowTag.toString());
            }
            String wasLoot = lootTable(wasTag), nowLoot = lootTable(nowTag);
            if (wasLoot != null) o.addProperty("wasLootTable", wasLoot);
            if (nowLoot != null) o.addProperty("nowLootTable", nowLoot);
            if (sideEffect != null) o.addProperty("sideEffect", sideEffect);
            return o;
        }
    }

    /** the property value's serialized name */
    private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /** The tag's {@code LootTable} string, or null when it has none */
    @Nullable
    public static String lootTable(@Nullable CompoundTag tag) {
        // Type 8 is the NBT string tag, so a LootTable stored as any other type is ignored.
        return tag != null && tag.m_128425_("LootTable", 8) ? tag.m_128461_("LootTable") : null;
    }

    /** @param fromFile {@code was} was loaded from a file: only the properties and tag contents
     *                  it named need to match */
    public static List<Cell> between(BlockVolume was, BlockVolume now, boolean fromFile) {
        List<Cell> out = new ArrayList<>();
        // Iterates over was's size, so now must be at least as large on every axis.
        for (int y = 0; y < was.sizeY; y++) {
            for (int z = 0; z < was.sizeZ; z++) {
                for (int x = 0; x < was.sizeX; x++) {
                    BlockState wasState = was.get(x, y, z), nowState = now.get(x, y, z);
                    CompoundTag wasTag = was.tagAt(x, y, z), nowTag = now.tagAt(x, y, z);
                    // from a file, only the properties it named must match
                    boolean sameState = wasState == nowState
                            || fromFile && asAsked(wasState, nowState, was.namedOf(wasState));
                    boolean sameTag = sameTag(wasTag, nowTag, fromFile);
                    if (sameState && sameTag) continue;
                    String kind;
                    // Order matters. Air on either side wins, then a block swap, then property
                    // changes, which leaves the tag as the only remaining cause.
                    if (wasState.m_60795_()) kind = "added";
                    else if (nowState.m_60795_()) kind = "removed";
                    else if (wasState.m_60734_() != nowState.m_60734_()) kind = "block";
                    else if (!sameState) kind = "state";
                    else kind = "tag";
                    String sideEffect = null;
                    // the loot table is gone from the same block: the container was opened
                    if (wasState.m_60734_() == nowState.m_60734_()
                            && lootTable(wasTag) != null && lootTable(nowTag) == null) {
                        sideEffect = "opened";
                    } else if (kind.equals("state") && sameTag && onlyUsed(wasState, nowState)) {
                        sideEffect = "toggled";
                    }
                    out.add(new Cell(x, y, z, kind, wasState, nowState, wasTag, nowTag, sideEffect));
                }
            }
        }
        return out;
    }

    /** same block, and every property the file named has the same value */
    private static boolean asAsked(BlockState asked, BlockState stands, @Nullable Set<String> named) {
        // A null set means a captured volume, so only the identity test in between() can match.
        if (named == null || asked.m_60734_() != stands.m_60734_()) return false;
        for (Property<?> property : asked.m_61147_()) {
            if (named.contains(property.m_61708_())
                    && !asked.m_61143_(property).equals(stands.m_61143_(property))) return false;
        }
        return true;
    }

    /** Outside a file, tags must be equal. From a file, the world's tag must hold everything the
     *  file's tag asked for, ignoring {@code auto}; no tag or an empty one asks for nothing */
    private static boolean sameTag(@Nullable CompoundTag was, @Nullable CompoundTag now, boolean fromFile) {
        if (!fromFile) return was == null ? now == null : was.equals(now);
        if (was == null) return true;
        // auto is removed from the asked side because place() zeroes any auto it finds, so the
        // file's value would not match.
        CompoundTag asked = was.m_6426_();
        asked.m_128473_("auto");
        asked.m_128473_("id"); // a file's tags may carry the id; the world's, captured without it, do not
        // An empty asked tag matches even when the world has no tag.
        return asked.m_128456_() || now != null && holds(now, asked);
    }

    /** {@code stands} carries everything {@code asked} does: compounds by their keys,
     *  lists element by element at the same length, numbers by value, the rest by equality */
    static boolean holds(Tag stands, Tag asked) {
        if (asked instanceof NumericTag wanted) {
            // numbers match by value, whatever their type
            return stands instanceof NumericTag here && here.m_7061_() == wanted.m_7061_();
        }
        if (asked instanceof CompoundTag wantedCompound) {
            if (!(stands instanceof CompoundTag here)) return false;
            // Extra keys in stands are allowed. Every asked key must be present and held.
            for (String key : wantedCompound.m_128431_()) {
                Tag inner = here.m_128423_(key);
                if (inner == null || !holds(inner, wantedCompound.m_128423_(key))) return false;
            }
            return true;
        }
        if (asked instanceof CollectionTag<?> wantedList) {
            // Lists must match in length and order, so no list is ever matched in part.
            if (!(stands instanceof CollectionTag<?> here) || here.size() != wantedList.size()) return false;
            for (int i = 0; i < wantedList.size(); i++) {
                if (!holds(here.get(i), wantedList.get(i))) return false;
            }
            return true;
        }
        // Strings and all other tags must be exactly equal.
        return asked.equals(stands);
    }

    /**
     * True when every differing property is in USED. Identical states also pass, though between()
     * calls this only for state changes.
     */
    private static boolean onlyUsed(BlockState wasState, BlockState nowState) {
        for (Property<?> property : wasState.m_61147_()) {
            if (!wasState.m_61143_(property).equals(nowState.m_61143_(property))
                    && !USED.contains(property.m_61708_())) return false;
        }
        return true;
    }

    /** The changed cells as JSON, tallied by kind and by level, listing at most {@code most} cells. */
    public static JsonObject summary(List<Cell> cells, int most) {
        Map<String, Integer> byKind = new LinkedHashMap<>();
        Map<Integer, Integer> byLevel = new TreeMap<>();
        int sideEffects = 0;
        JsonArray list = new JsonArray();
        for (Cell cell : cells) {
            byKind.merge(cell.kind(), 1, Integer::sum);
            byLevel.merge(cell.y() / STRIDE, 1, Integer::sum);
            if (cell.sideEffect() != null) sideEffects++;
            if (list.size() < most) list.add(cell.json());
        }
        JsonObject o = new JsonObject();
        o.addProperty("changed", cells.size());
        o.addProperty("sideEffects", sideEffects);
        JsonObject kinds = new JsonObject();
        byKind.forEach(kinds::addProperty);
        o.add("byKind", kinds);
        JsonObject levels = new JsonObject();
        // Keys are level numbers as text, such as "0" and "1".
        byLevel.forEach((level, n) -> levels.addProperty(String.valueOf(level), n));
        o.add("byLevel", levels);
        o.addProperty("listed", list.size());
        o.add("cells", list);
        return o;
    }
}
