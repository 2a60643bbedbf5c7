/*
 * Shared Gson configurations and readers for one member of a parsed JsonObject. Each reader checks
 * the member's JSON type and falls back to a default instead of throwing, so hand-written files
 * can be read without guarding every key.
 */
package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Gson instances and lenient readers of one member of an object: a member that is absent or of
 * another type gives the default.
 */
public final class Json {

    /** Nulls are written, so a key set to null is still present (Reply relies on it). */
    public static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * Same settings as COMPACT plus indentation; HTML escaping is off in both, so characters such
     * as < and = are written as they are.
     */
    public static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setPrettyPrinting().create();

    private Json() {}

    @Nullable
    private static JsonPrimitive primitive(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A member set to JSON null is a JsonNull, not a primitive, so it also gives null here and
        // the default in the callers.
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    /** A JSON string, else def. */
    public static String string(JsonObject o, String key, String def) {
        JsonPrimitive p = primitive(o, key);
        // Numbers and booleans are not turned into text: "floors": 3 read as a string gives def.
        return p != null && p.isString() ? p.getAsString() : def;
    }

    /** A JSON number, else def. */
    public static int intOf(JsonObject o, String key, int def) {
        JsonPrimitive p = primitive(o, key);
        // getAsInt truncates, so 2.7 reads as 2; a quoted "3" is a string and gives def.
        return p != null && p.isNumber() ? p.getAsInt() : def;
    }

    /** A JSON boolean, else def. */
    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonPrimitive p = primitive(o, key);
        return p != null && p.isBoolean() ? p.getAsBoolean() : def;
    }

    /** The object, or null when absent or not an object. */
    @Nullable
    public static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The array, or an empty one when absent or not an array. */
    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // The empty array is new and detached, so adding to it leaves o unchanged.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The numbers of an array, in order; other elements are left out. */
    public static List<Integer> ints(JsonObject o, String key) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : array(o, key)) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                // Example: [1, "a", 2.5, null] gives [1, 2].
                out.add(e.getAsInt());
            }
        }
        return out;
    }
}
