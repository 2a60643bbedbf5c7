/*
 * Reads the variant keys of building and city style JSON objects through Gson into records, adding
 * each malformed value as a readable message to a caller-supplied problems list and leaving that
 * key unset or defaulted instead of failing. asset() and style() are the entry points; they hand
 * off to rotations, skins and rules, which share the small string, number, bool and strings
 * helpers. A second group makes deterministic weighted choices: mix folds a seed and parts into a
 * 64-bit value, unit maps that to [0, 1), and pickWeighted, pickSkin and Rotations.pick choose by
 * weight. A third group applies quarter turns to footprint cells, grids, command coordinates, yaws
 * and side names. Beyond constant tables and compiled patterns, no state is shared.
 */
package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The variant keys of a building or city style JSON, parsed without a
 * Minecraft server. A malformed key is reported where it is read.
 */
public final class VariantKeys {

    /**
     * The JSON key names read by asset and style; SKINRULES is read by both, as a boolean on a
     * building and as a list of rules on a city style.
     */
    public static final String ROTATIONS = "rotations";
    public static final String SKINS = "skins";
    public static final String SKINMODE = "skinmode";
    public static final String CONNECTIONS = "connections";
    public static final String GROUP = "group";
    public static final String SELECTION = "selection";
    public static final String MULTISELECTION = "multiselection";
    public static final String SKINRULES = "skinrules";

    /** Every variant key, for the schema. */
    public static final Set<String> ALL = Set.of(
            ROTATIONS, SKINS, SKINMODE, CONNECTIONS, GROUP, SELECTION, MULTISELECTION, SKINRULES);

    /** The quarters, as degrees. */
    public static final int[] DEGREES = {0, 90, 180, 270};

    /**
     * Only static members, so no instance is ever made.
     */
    private VariantKeys() {
    }

    // ------------------------------------------------------------- the models

    /** The value of a building's {@code connections} key. */
    public enum Connections {
        LOSTCITIES, KEEP, SETTLE;

        @Nullable
        static Connections parse(String s) {
            // Lower-casing with Locale.ROOT accepts "KEEP" or "Keep" under any default locale;
            // "default" is a second spelling of LOSTCITIES, and unknown text gives null, which
            // asset() reports.
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "lostcities", "default" -> LOSTCITIES;
                case "keep" -> KEEP;
                case "settle" -> SETTLE;
                default -> null;
            };
        }
    }

    /** The quarter a building may turn: weight for 0, 90, 180 and 270. */
    public record Rotations(float[] weights) {
        /** Only the unturned facing. */
        public static final Rotations NONE = new Rotations(new float[]{1, 0, 0, 0});

        /**
         * Weight on the 0 quarter alone, as in NONE, counts as no turn; declaresAnything relies on
         * this to tell a real rotations key from the default.
         */
        public boolean turns() {
            return weights[1] > 0 || weights[2] > 0 || weights[3] > 0;
        }

        /** Which quarter the roll at {@code u} picks. */
        public int pick(double u) {
            // Example: weights {1, 0, 1, 0} with u 0.7 give a total of 2 and a target of 1.4;
            // index 0 takes 1, index 1 is skipped, and 0.4 falls inside index 2, so 180 degrees is
            // picked.
            return pickWeighted(weights, u);
        }
    }

    /** One variant of a building. */
    public record Skin(String name, float factor, @Nullable String palette,
                       Map<String, String> map, Set<String> keep, boolean commands, boolean fin) {

        /** The variant that needs nothing - the unchanged structure. */
        public boolean isBase() {
            // Only the palette and the map count; a skin with a keep set, commands or final but no
            // palette and no map is still the base.
            return palette == null && map.isEmpty();
        }
    }

    /** What a building declares. */
    public record Asset(Rotations rotations, List<Skin> skins, boolean ownSkin,
                        @Nullable Connections connections, @Nullable String group, boolean skinRules) {

        /**
         * skinRules is true here because asset() defaults it to true, so NONE matches a building
         * that wrote no keys at all.
         */
        public static final Asset NONE = new Asset(Rotations.NONE, List.of(), false, null, null, true);

        public boolean declaresAnything() {
            // Each term is a departure from the defaults asset() uses, which is why skinRules
            // counts only when it is false.
            return rotations.turns() || !skins.isEmpty() || ownSkin || connections != null
                    || group != null || !skinRules;
        }

        @Nullable
        public Skin skin(String name) {
            // A linear scan is enough; skins() drops repeated names, so at most one skin matches.
            for (Skin s : skins) {
                if (s.name().equals(name)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** A weighted block a skin rule paints to. */
    public record Target(String block, float factor) {
    }

    /** A skin rule a city style declares. */
    public record Rule(List<String> match, Set<Character> chars, List<Target> to,
                       @Nullable JsonObject biomes, int minFloor, int maxFloor,
                       Set<String> buildings, Set<String> exclude) {
    }

    /** What a city style declares; every key is optional. */
    public record Style(@Nullable String selection, @Nullable String multiselection,
                        @Nullable List<Rule> rules, @Nullable String inherit) {

        public static final Style NONE = new Style(null, null, null, null);
    }

    // --------------------------------------------------------------- reading

    /**
     * Reads a building's variant keys. Problems are collected and the offending
     * key is left unset.
     */
    public static Asset asset(JsonObject o, List<String> problems) {
        // Each key is read on its own, so a bad key adds a problem but never stops the keys after
        // it.
        Rotations rotations = rotations(o.get(ROTATIONS), problems);
        List<Skin> skins = skins(o.get(SKINS), problems);

        boolean own = false;
        JsonElement mode = o.get(SKINMODE);
        if (mode != null) {
            // string() gives null for a number or boolean, so such a skinmode is reported;
            // "instance" is accepted and leaves own false.
            String s = string(mode);
            if ("own".equals(s)) {
                own = true;
            } else if (!"instance".equals(s)) {
                problems.add("`skinmode` must be \"own\" or \"instance\", not " + mode);
            }
        }

        Connections connections = null;
        JsonElement c = o.get(CONNECTIONS);
        if (c != null) {
            String s = string(c);
            // A non-string value skips parse; both it and an unknown word end as null and get the
            // same message.
            connections = s == null ? null : Connections.parse(s);
            if (connections == null) {
                problems.add("`connections` must be \"lostcities\", \"keep\" or \"settle\", not " + c);
            }
        }

        String group = null;
        JsonElement g = o.get(GROUP);
        if (g != null) {
            group = string(g);
            // A blank or non-string group is reported and then cleared, so the record never holds
            // an empty name.
            if (group == null || group.isBlank()) {
                problems.add("`group` must be a name, not " + g);
                group = null;
            }
        }

        boolean skinRules = true;
        JsonElement sr = o.get(SKINRULES);
        if (sr != null) {
            // Only a JSON boolean is taken; the string "false" is reported and skinRules stays
            // true.
            if (sr.isJsonPrimitive() && sr.getAsJsonPrimitive().isBoolean()) {
                skinRules = sr.getAsBoolean();
            } else {
                problems.add("`skinrules` on a building must be true or false, not " + sr);
            }
        }

        Asset declared = new Asset(rotations, skins, own, connections, group, skinRules);
        // Problems may have been added even when NONE is returned, since a rejected key leaves its
        // default behind.
        return declared.declaresAnything() ? declared : Asset.NONE;
    }

    /** Reads a city style file's variant keys. */
    public static Style style(JsonObject o, List<String> problems) {
        String selection = null;
        JsonElement s = o.get(SELECTION);
        if (s != null) {
            selection = string(s);
            // A non-string value gives null, which fails both checks, so it is reported with the
            // raw element.
            if (!"default".equals(selection) && !"norepeat".equals(selection)) {
                problems.add("`selection` must be \"default\" or \"norepeat\", not " + s);
                selection = null;
            }
        }

        String multi = null;
        JsonElement m = o.get(MULTISELECTION);
        if (m != null) {
            multi = string(m);
            if (!"default".equals(multi) && !"deck".equals(multi)) {
                problems.add("`multiselection` must be \"default\" or \"deck\", not " + m);
                multi = null;
            }
        }

        List<Rule> rules = null;
        JsonElement sr = o.get(SKINRULES);
        if (sr != null) {
            // A present skinrules key always yields a list, empty if every rule was rejected, so
            // such a style is never NONE.
            rules = rules(sr, problems);
        }

        // inherit is not checked; a non-string value becomes null without a problem.
        String inherit = o.has("inherit") ? string(o.get("inherit")) : null;

        // NONE is returned only when all four keys are absent or rejected.
        if (selection == null && multi == null && rules == null && inherit == null) {
            return Style.NONE;
        }
        return new Style(selection, multi, rules, inherit);
    }

    /** {@code rotations}: a list of degrees, or an object of degree to weight. */
    static Rotations rotations(@Nullable JsonElement e, List<String> problems) {
        // An absent key means no turning and is not a problem.
        if (e == null) {
            return Rotations.NONE;
        }
        float[] weights = new float[4];
        // List form: each listed degree gets weight 1, and a repeat just sets 1 again, so [0, 180]
        // gives {1, 0, 1, 0}.
        if (e.isJsonArray()) {
            for (JsonElement d : e.getAsJsonArray()) {
                int i = quarter(d);
                if (i < 0) {
                    problems.add("`rotations` holds " + d + "; allowed are 0, 90, 180 and 270");
                    continue;
                }
                weights[i] = 1;
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                // Object keys are strings, so the key is wrapped as a string primitive that
                // number() parses, letting "90" match.
                int i = quarter(new JsonPrimitive(entry.getKey()));
                Float f = number(entry.getValue());
                // Weight 0 is allowed and turns that quarter off; {"0": 1, "90": 3} gives {1, 3,
                // 0, 0}, picking 90 three times in four.
                if (i < 0 || f == null || f < 0) {
                    problems.add("`rotations` entry \"" + entry.getKey() + "\": " + entry.getValue()
                            + " is not a turn of 0, 90, 180 or 270 with a weight of 0 or more");
                    continue;
                }
                weights[i] = f;
            }
        } else {
            problems.add("`rotations` must be a list of degrees or an object of degree to weight");
            return Rotations.NONE;
        }
        // every component zero would turn nothing: the building keeps its look.
        if (weights[0] + weights[1] + weights[2] + weights[3] <= 0) {
            // An empty list or an object whose weights are all zero reaches this line.
            problems.add("`rotations` allows no turn at all; the building keeps its authored facing");
            return Rotations.NONE;
        }
        return new Rotations(weights);
    }

    /**
     * Returns the index into DEGREES, 0 to 3, or -1; the float comparison is exact, so 90 and
     * "90.0" match while 45, 360 and -90 give -1.
     */
    private static int quarter(JsonElement d) {
        Float f = number(d);
        if (f == null) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (f == DEGREES[i]) {
                return i;
            }
        }
        return -1;
    }

    static List<Skin> skins(@Nullable JsonElement e, List<String> problems) {
        if (e == null) {
            return List.of();
        }
        if (!e.isJsonArray()) {
            problems.add("`skins` must be a list of skins");
            return List.of();
        }
        List<Skin> out = new ArrayList<>();
        // Insertion-ordered set of names already taken; add() returning false marks a later
        // duplicate.
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement element : e.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                problems.add("a `skins` entry must be an object, not " + element);
                continue;
            }
            JsonObject o = element.getAsJsonObject();
            String name = o.has("name") ? string(o.get("name")) : null;
            if (name == null || name.isBlank()) {
                problems.add("a `skins` entry has no `name`");
                continue;
            }
            if (!names.add(name)) {
                problems.add("skin `" + name + "` is listed twice; the first is used");
                continue;
            }
            // An absent factor is 1; a bad or negative one is reported and also set to 1 rather
            // than dropping the skin, while 0 is kept and makes the skin unpickable unless every
            // factor is 0.
            Float factor = o.has("factor") ? number(o.get("factor")) : Float.valueOf(1f);
            if (factor == null || factor < 0) {
                problems.add("skin `" + name + "`: `factor` must be a number of 0 or more");
                factor = 1f;
            }
            // A non-string palette becomes null silently, which can make the skin a base skin.
            String palette = o.has("palette") ? string(o.get("palette")) : null;

            Map<String, String> map = new LinkedHashMap<>();
            JsonElement mapElement = o.get("map");
            if (mapElement != null) {
                if (mapElement.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : mapElement.getAsJsonObject().entrySet()) {
                        String v = string(entry.getValue());
                        if (v == null) {
                            problems.add("skin `" + name + "`: map entry `" + entry.getKey()
                                    + "` must name a block");
                            continue;
                        }
                        // LinkedHashMap keeps the map's JSON order; a non-string value is reported
                        // and skipped.
                        map.put(entry.getKey(), v);
                    }
                } else {
                    problems.add("skin `" + name + "`: `map` must be an object of block to block");
                }
            }
            // keep accepts one string or a list of strings.
            Set<String> keep = new LinkedHashSet<>(
                    strings(o.get("keep"), "skin `" + name + "`: `keep`", problems));
            // Only a literal true turns commands or final on; anything else is false without a
            // problem.
            boolean commands = bool(o.get("commands"));
            boolean fin = bool(o.get("final"));

            out.add(new Skin(name, factor, palette, Collections.unmodifiableMap(map),
                    Collections.unmodifiableSet(keep), commands, fin));
        }
        // List.copyOf returns an unmodifiable list, matching the unmodifiable map and set inside
        // each skin.
        return List.copyOf(out);
    }

    /**
     * Called only when the key exists, so e is never null here.
     */
    static List<Rule> rules(JsonElement e, List<String> problems) {
        if (!e.isJsonArray()) {
            problems.add("`skinrules` on a city style must be a list of rules");
            return List.of();
        }
        List<Rule> out = new ArrayList<>();
        // i counts every element, skipped ones included, so messages name rules by their 1-based
        // place in the file.
        int i = 0;
        for (JsonElement element : e.getAsJsonArray()) {
            i++;
            String at = "skin rule " + i;
            if (!element.isJsonObject()) {
                problems.add(at + " must be an object");
                continue;
            }
            JsonObject o = element.getAsJsonObject();
            List<String> match = strings(o.get("match"), at + ": `match`", problems);
            Set<Character> chars = new LinkedHashSet<>();
            for (String c : strings(o.get("chars"), at + ": `chars`", problems)) {
                // Exactly one character is allowed; "ab" and "" are both reported and left out.
                if (c.length() == 1) {
                    chars.add(c.charAt(0));
                } else {
                    problems.add(at + ": `chars` entry \"" + c + "\" is not one character");
                }
            }
            // A rule with neither match nor chars is dropped before its other keys are checked.
            if (match.isEmpty() && chars.isEmpty()) {
                problems.add(at + " matches nothing: give `match` (blocks, states, #tags) or `chars`");
                continue;
            }
            List<Target> to = new ArrayList<>();
            JsonElement toElement = o.get("to");
            // A lone primitive is one target of weight 1; getAsString turns a number or boolean
            // into text as well.
            if (toElement != null && toElement.isJsonPrimitive()) {
                to.add(new Target(toElement.getAsString(), 1));
            } else if (toElement != null && toElement.isJsonArray()) {
                for (JsonElement target : toElement.getAsJsonArray()) {
                    if (target.isJsonPrimitive()) {
                        to.add(new Target(target.getAsString(), 1));
                        continue;
                    }
                    // Object form: factor defaults to 1, and a missing block or a bad factor drops
                    // only this target.
                    if (target.isJsonObject() && target.getAsJsonObject().has("block")) {
                        Float f = target.getAsJsonObject().has("factor")
                                ? number(target.getAsJsonObject().get("factor")) : Float.valueOf(1f);
                        String b = string(target.getAsJsonObject().get("block"));
                        if (b == null || f == null || f < 0) {
                            problems.add(at + ": a `to` entry needs a `block` and a `factor` of 0 or more");
                            continue;
                        }
                        to.add(new Target(b, f));
                        continue;
                    }
                    // Reached for null, a nested list, or an object without block.
                    problems.add(at + ": a `to` entry must be a block or {block, factor}");
                }
            }
            // A to that is an object or absent ends here with only this message.
            if (to.isEmpty()) {
                problems.add(at + " has no `to`");
                continue;
            }

            // A missing or non-object when becomes an empty object, so every condition falls back
            // to its default; the non-object case is not reported.
            JsonObject when = o.has("when") && o.get("when").isJsonObject()
                    ? o.getAsJsonObject("when") : new JsonObject();
            JsonObject biomes = null;
            if (when.has("biomes")) {
                if (when.get("biomes").isJsonObject()) {
                    biomes = when.getAsJsonObject("biomes");
                } else {
                    problems.add(at + ": `when.biomes` must be a matcher object (if_any, if_all, excluding)");
                }
            }
            // Without a usable bound the floors span the whole int range, i.e. no limit; intValue
            // truncates toward zero, so 2.7 gives 2 and -1.5 gives -1.
            int minFloor = when.has("minfloor") && number(when.get("minfloor")) != null
                    ? number(when.get("minfloor")).intValue() : Integer.MIN_VALUE;
            int maxFloor = when.has("maxfloor") && number(when.get("maxfloor")) != null
                    ? number(when.get("maxfloor")).intValue() : Integer.MAX_VALUE;
            // buildings and excluding each accept one string or a list.
            Set<String> buildings = new LinkedHashSet<>(strings(when.get("buildings"),
                    at + ": `when.buildings`", problems));
            Set<String> exclude = new LinkedHashSet<>(strings(when.get("excluding"),
                    at + ": `when.excluding`", problems));

            out.add(new Rule(List.copyOf(match), Collections.unmodifiableSet(chars),
                    List.copyOf(to), biomes, minFloor, maxFloor,
                    Collections.unmodifiableSet(buildings), Collections.unmodifiableSet(exclude)));
        }
        return List.copyOf(out);
    }

    // --------------------------------------------------------------- the roll

    /**
     * Mixes a seed with any number of parts into one well-spread 64-bit value:
     * stateless, so the same seed and parts always give the same roll.
     */
    public static long mix(long seed, long... parts) {
        // With no parts the result is just the seed XORed with the constant; each part is folded
        // into the state the previous part left, so the result depends on the parts' order.
        long h = seed ^ 0x9e3779b97f4a7c15L;
        for (long p : parts) {
            // Java long arithmetic wraps on overflow, so these products and sums stay within 64
            // bits without error.
            h += p * 0xbf58476d1ce4e5b9L + 0x94d049bb133111ebL;
            h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
            h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
            h ^= h >>> 31;
        }
        return h;
    }

    /** Maps a mixed 64-bit value to [0, 1), using only 53 bits. */
    public static double unit(long h) {
        // The unsigned shift keeps the top 53 bits as a non-negative value even for a negative h;
        // the largest result is (2^53 - 1) / 2^53, so 1 is never reached and pickWeighted's target
        // stays below its total.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** A stable hash of a name, for use as a part of {@link #mix}. */
    public static long name(String s) {
        // A polynomial hash over the characters in 64 bits, from a fixed start, so a name gives
        // the same part in every run.
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /**
     * Picks the index whose weight covers {@code u}; weights of zero or less
     * are never picked.
     */
    public static int pickWeighted(float[] weights, double u) {
        // Negative weights add nothing to the total and are skipped by the loop below.
        double total = 0;
        for (float w : weights) {
            total += Math.max(0, w);
        }
        // With no positive weight, including an empty array, index 0 is returned.
        if (total <= 0) {
            return 0;
        }
        // Scales u from [0, 1) to [0, total), so each index covers a span as wide as its weight.
        double at = u * total;
        int last = 0;
        for (int i = 0; i < weights.length; i++) {
            if (weights[i] <= 0) {
                continue;
            }
            // last keeps the latest positive index, so if rounding leaves the target at or past
            // the final weight the result is still a positive-weight index.
            last = i;
            if (at < weights[i]) {
                return i;
            }
            at -= weights[i];
        }
        return last;
    }

    /** Picks the skin whose factor covers {@code u}; null when none is declared. */
    @Nullable
    public static Skin pickSkin(List<Skin> skins, double u) {
        if (skins.isEmpty()) {
            return null;
        }
        // Skin factors serve as the weights; factors 1 and 3 with u 0.5 give a target of 2, past
        // the first skin's 1, so the second skin is picked.
        float[] w = new float[skins.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = skins.get(i).factor();
        }
        return skins.get(pickWeighted(w, u));
    }

    // ------------------------------------------------------------ the geometry

    /**
     * Turns one cell of a {@code dimX} by {@code dimZ} footprint by
     * {@code quarters} quarter turns.
     *
     * @return the turned cell's {@code {x, z}}
     */
    public static int[] turnCell(int quarters, int x, int z, int dimX, int dimZ) {
        // floorMod folds any count into 0 to 3, so -1 acts as 3 and 5 as 1.
        int q = Math.floorMod(quarters, 4);
        // Example: a 3 by 2 footprint, cell (0, 0), one quarter: x becomes 2 - 1 - 0 = 1 and z
        // becomes 0, inside the turned 2 by 3 footprint.
        for (int i = 0; i < q; i++) {
            // (x, z) -> (dimZ - 1 - z, x); the footprint's sides swap.
            int nx = dimZ - 1 - z;
            int nz = x;
            x = nx;
            z = nz;
            // The sides swap after each step because the next step must use the turned footprint's
            // z size.
            int t = dimX;
            dimX = dimZ;
            dimZ = t;
        }
        return new int[]{x, z};
    }

    /** The turned footprint's x size - only an odd quarter swaps the sides. */
    public static int turnedDimX(int quarters, int dimX, int dimZ) {
        // The same call gives the z size with its arguments swapped, as turnGrid does.
        return Math.floorMod(quarters, 2) == 0 ? dimX : dimZ;
    }

    /**
     * Turns a whole two-dimensional grid: {@code out[x'][z']} receives
     * {@code in[x][z]}, as {@link #turnCell} maps it.
     */
    public static List<List<String>> turnGrid(int quarters, List<List<String>> grid, int dimX, int dimZ) {
        // grid must hold dimX lists of dimZ names; nz comes from turnedDimX with the sizes
        // swapped.
        int nx = turnedDimX(quarters, dimX, dimZ);
        int nz = turnedDimX(quarters, dimZ, dimX);
        // Each source cell lands on a distinct turned cell, so every slot of out is filled.
        String[][] out = new String[nx][nz];
        for (int x = 0; x < dimX; x++) {
            for (int z = 0; z < dimZ; z++) {
                int[] t = turnCell(quarters, x, z, dimX, dimZ);
                out[t[0]][t[1]] = grid.get(x).get(z);
            }
        }
        List<List<String>> result = new ArrayList<>();
        for (int x = 0; x < nx; x++) {
            List<String> row = new ArrayList<>();
            Collections.addAll(row, out[x]);
            // Rows and the outer list are wrapped unmodifiable.
            result.add(Collections.unmodifiableList(row));
        }
        return Collections.unmodifiableList(result);
    }

    // Three relative coordinates (each a ~ with an optional offset), separated
    // by any run of whitespace and not part of a longer token.
    private static final Pattern TRIPLE = Pattern.compile(
            "(?<![\\w~^.])(~(-?\\d*\\.?\\d+)?)(\\s+)(~(-?\\d*\\.?\\d+)?)(\\s+)(~(-?\\d*\\.?\\d+)?)(?![\\w.])");

    // The yaw in an entity's Rotation NBT, and a yaw: key.
    private static final Pattern NBT_YAW = Pattern.compile(
            "(Rotation:\\[)(-?\\d*\\.?\\d+)(f?)(,)");
    /**
     * The lookbehind stops a longer word such as "myyaw:" from matching, and the optional f suffix
     * is kept as written.
     */
    private static final Pattern KEY_YAW = Pattern.compile(
            "(?<![\\w])(yaw:)(-?\\d*\\.?\\d+)(f?)(?![\\w.])");

    /**
     * Turns a command's relative {@code ~} coordinates by {@code quarters}
     * quarter turns in x and z (y never moves), and its yaw values by the same
     * amount. Caret coordinates are left alone.
     */
    public static String turnCommandGeometry(String command, int quarters) {
        // No turn returns the same string untouched.
        int q = Math.floorMod(quarters, 4);
        if (q == 0) {
            return command;
        }
        // Groups 2, 5 and 8 hold the offsets, 3 and 6 the whitespace, and 4 the whole y token,
        // which is copied as written.
        Matcher m = TRIPLE.matcher(command);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // A bare ~ has no offset group, so it counts as 0.
            double nx = offset(m.group(2));
            double nz = offset(m.group(8));
            // (x, z) -> (-z, x): east toward south, south toward west.
            for (int i = 0; i < q; i++) {
                double t = -nz;
                nz = nx;
                nx = t;
            }
            // Example: "~1 ~ ~2" turned one quarter becomes (-2, 1), written "~-2 ~ ~1"; a zero
            // offset is written as a bare ~ and the original whitespace is kept.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    tilde(nx) + m.group(3) + m.group(4) + m.group(6) + tilde(nz)));
        }
        // appendTail copies the text after the last match; without it the rest of the command
        // would be lost.
        m.appendTail(sb);
        String out = sb.toString();
        // Both yaw forms are turned by the same quarters as the coordinates, on the already
        // rewritten string.
        out = replaceYaw(NBT_YAW, out, q);
        out = replaceYaw(KEY_YAW, out, q);
        return out;
    }

    private static String replaceYaw(Pattern p, String s, int q) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Example: yaw 170 turned one quarter: 170 + 90 + 180 = 440, folded to 80, less 180
            // gives -100; the second modulo keeps a negative sum in range.
            double v = Double.parseDouble(m.group(2));
            // the quarters added, folded back into [-180, 180).
            double t = ((v + 90.0 * q + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
            // NBT_YAW has a fourth group, the comma after the yaw, which must be put back; KEY_YAW
            // has only three, so nothing is added.
            String comma = m.groupCount() >= 4 && m.group(4) != null ? m.group(4) : "";
            // The f suffix is kept and a whole result prints without ".0", so -100.0 is written
            // "-100".
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    m.group(1) + number(t) + m.group(3) + comma));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static double offset(@Nullable String s) {
        // s is null when the ~ had no offset after it.
        return s == null || s.isEmpty() ? 0.0 : Double.parseDouble(s);
    }

    private static String tilde(double v) {
        return v == 0.0 ? "~" : "~" + number(v);
    }

    private static String number(double v) {
        // A whole value under 1e15 prints as an integer, 3.0 as "3"; a fraction uses
        // Double.toString, 0.5 as "0.5".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    /**
     * Each side is one quarter after the one before it, so adding quarters to the index turns the
     * side.
     */
    private static final String[] SIDES = {"north", "east", "south", "west"};

    /** Turns a side name by {@code quarters} quarter turns; anything else is returned as is. */
    public static String turnSideName(String property, int quarters) {
        // Match is exact and case-sensitive: "north" with 1 gives "east", with -1 gives "west",
        // while "North" comes back unchanged.
        for (int i = 0; i < 4; i++) {
            if (SIDES[i].equals(property)) {
                return SIDES[Math.floorMod(i + quarters, 4)];
            }
        }
        return property;
    }

    // --------------------------------------------------------------- helpers

    @Nullable
    private static String string(JsonElement e) {
        // Null for a missing value, an object or array, or a number or boolean primitive; the text
        // is not trimmed.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : null;
    }

    @Nullable
    private static Float number(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers are read as float; string values are trimmed and parsed, so " 90 " gives 90 and
        // unparsable text gives null.
        if (p.isNumber()) {
            return p.getAsFloat();
        }
        if (p.isString()) {
            try {
                return Float.parseFloat(p.getAsString().trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    private static boolean bool(@Nullable JsonElement e) {
        // Only a JSON boolean true gives true; a missing value, the string "true" or any other
        // value gives false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    /**
     * One string becomes a one-element list; each non-string entry is reported, prefixed with
     * what, and skipped, and the list returned is mutable, so callers wrap or copy it.
     */
    private static List<String> strings(@Nullable JsonElement e, String what, List<String> problems) {
        if (e == null) {
            return List.of();
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return List.of(e.getAsString());
        }
        if (!e.isJsonArray()) {
            problems.add(what + " must be a list of names");
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement el : e.getAsJsonArray()) {
            String s = string(el);
            if (s == null) {
                problems.add(what + " holds " + el + ", which is not a name");
                continue;
            }
            out.add(s);
        }
        return out;
    }
}
