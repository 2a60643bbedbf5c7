package com.dorvovo.lostcitiesdevtool.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReplyTest {

    /** the line of one command that said the given text lines */
    static String line(int result, String... text) {
        Reply r = Reply.begin();
        try {
            for (String t : text) Reply.text(t);
            return r.line("lcdev test", result);
        } finally {
            Reply.end();
        }
    }

    static JsonObject parse(String line) {
        return JsonParser.parseString(line).getAsJsonObject();
    }

    @Test
    void lineIsPaddedOffThePacketBoundaries() {
        // the escaped 'é' (six characters) counts, so the base length is taken from a real line
        int base = line(1, "é").length();
        Set<Integer> raw = new HashSet<>();
        for (int target : new int[] {4096, 8192})
            for (int n = target - base - 4; n <= target - base + 4; n++) {
                String line = line(1, "é" + "x".repeat(n));
                String json = line.stripTrailing();
                raw.add(json.length() % 4096);
                int mod = line.length() % 4096;
                assertTrue(mod != 0 && mod != 4095, "length " + line.length());
                assertTrue(line.length() - json.length() <= 2, "padding " + (line.length() - json.length()));
                assertEquals(n + 1, parse(line).getAsJsonArray("text").get(0).getAsString().length());
            }
        assertTrue(raw.containsAll(Set.of(0, 4095)), "boundaries not reached: " + raw);
    }

    @Test
    void lineIsAsciiAndReadsBackExactly() {
        String said = "é漢😀\u0001\"\\";
        String line = line(1, said);
        for (char c : line.toCharArray()) assertTrue(c >= 0x20 && c <= 0x7e, "char " + (int) c);
        assertTrue(line.contains("\\u00e9\\u6f22\\ud83d\\ude00"), line);
        assertEquals(said, parse(line).getAsJsonArray("text").get(0).getAsString());
    }

    @Test
    void refusedCommandsAlwaysCarryAFailure() {
        JsonObject o = parse(line(0, "Nothing to do.", "Try again."));
        assertFalse(o.get("ok").getAsBoolean());
        assertEquals(JsonParser.parseString("[{'subject':'Nothing to do. Try again.','where':null,'fix':null}]"),
            o.get("failures"));
        assertEquals("The command did nothing and said nothing",
            parse(line(-1)).getAsJsonArray("failures").get(0).getAsJsonObject().get("subject").getAsString());
        // text stops being gathered once 600 characters are reached
        String subject = parse(line(0, "a".repeat(590), "b".repeat(100), "c".repeat(50)))
            .getAsJsonArray("failures").get(0).getAsJsonObject().get("subject").getAsString();
        assertEquals("a".repeat(590) + " " + "b".repeat(100), subject);
        // a positive result is ok with no failure; a recorded failure is kept as the only one
        JsonObject done = parse(line(2, "Done."));
        assertTrue(done.get("ok").getAsBoolean());
        assertEquals(0, done.getAsJsonArray("failures").size());
        for (int result : new int[] {0, 1}) {
            Reply r = Reply.begin();
            try {
                Reply.text("said");
                Reply.failure("No plot here", "0 64 0", "Stand in a plot");
                JsonObject f = parse(r.line("lcdev test", result));
                assertFalse(f.get("ok").getAsBoolean());
                assertEquals(JsonParser.parseString("[{'subject':'No plot here','where':'0 64 0','fix':'Stand in a plot'}]"),
                    f.get("failures"));
            } finally {
                Reply.end();
            }
        }
    }
}
