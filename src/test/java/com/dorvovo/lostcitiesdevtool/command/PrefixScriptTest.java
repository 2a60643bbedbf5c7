/*
 * Checks the json prefix, which runs one lcdev command and gathers what it recorded and printed
 * into one reply, and the script command, which runs lcdev lines from a file in the scripts
 * folder. Each test starts its own TestServer in a temporary folder, with assets or script files
 * written first. Replies carry ok, result, data, findings, warnings, facts, text and failures, and
 * a failing script or nested script adds its own failure on top of those of the lines it ran.
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PrefixScriptTest {

    /**
     * Subject of the i-th recorded failure in a reply.
     */
    static String subject(JsonObject reply, int i) {
        return reply.getAsJsonArray("failures").get(i).getAsJsonObject().get("subject").getAsString();
    }

    @Test
    void jsonGathersWhatTheInnerCommandRecordedAndSaid(@TempDir Path dir) throws Exception {
        // A building that turns 0 and 90 degrees uses a part only 8 wide, which gives the one
        // finding, a warning.
        TestServer.asset(dir, "beta", "buildings", "b.json", "{'rotations':[0,90],'parts':[{'part':'beta:p'}]}");
        TestServer.asset(dir, "beta", "parts", "p.json", "{'xsize':8}");
        try (TestServer s = TestServer.start(dir, 1)) {
            JsonObject r = s.json("lcdev findings beta");
            // The json form prints one line to the server output.
            assertEquals(1, s.output().size());
            assertTrue(r.get("ok").getAsBoolean());
            assertEquals(1, r.get("result").getAsInt());
            assertEquals(1, r.getAsJsonObject("data").get("findingsInAll").getAsInt());
            assertEquals("beta", r.getAsJsonArray("findings").get(0).getAsJsonObject().get("namespace").getAsString());
            assertEquals(1, r.getAsJsonArray("warnings").size());
            // Facts are key and value pairs; index 1 is the warning count.
            assertEquals("{\"key\":\"warnings\",\"value\":\"1\"}", r.getAsJsonArray("facts").get(1).toString());
            assertEquals("  warnings: 1", r.getAsJsonArray("text").get(2).getAsString());

            // The json prefix refuses to wrap another json command, so the reply holds exactly
            // that one failure.
            r = s.json("lcdev json lcdev findings");
            assertFalse(r.get("ok").getAsBoolean());
            assertEquals(1, r.getAsJsonArray("failures").size());
            assertEquals("A json command cannot run inside another", subject(r, 0));
            // a failing command that recorded no failure gets one from what it said
            r = s.json("lcdev nosuch");
            assertEquals(0, r.get("result").getAsInt());
            assertTrue(subject(r, 0).startsWith("Incorrect argument for command lcdev nosuch"), subject(r, 0));
            // With no namespace findings covers everything and succeeds.
            assertTrue(s.json("lcdev findings").get("ok").getAsBoolean());
        }
    }

    @Test
    void scriptStopsAtTheFirstFailingLineUnlessKeepgoing(@TempDir Path dir) throws Exception {
        TestServer.write(dir, "lostcities_devtool/scripts/run.txt",
            "# comment\n\nlcdev findings\n   # indented\nlcdev nosuch\nlcdev findings\nlcdev nope\n");
        // A self.txt exists outside the scripts folder too, so the "../self.txt" case below is
        // refused for its path, not for a missing file.
        TestServer.write(dir, "lostcities_devtool/self.txt", "lcdev script self.txt\n");
        TestServer.write(dir, "lostcities_devtool/scripts/self.txt", "lcdev findings\nlcdev script self.txt\n");
        try (TestServer s = TestServer.start(dir, 1)) {
            JsonObject r = s.json("lcdev script run.txt");
            JsonObject d = r.getAsJsonObject("data");
            assertFalse(r.get("ok").getAsBoolean());
            assertEquals(2, d.get("ran").getAsInt());
            JsonObject f = d.getAsJsonArray("failed").get(0).getAsJsonObject();
            assertEquals(5, f.get("line").getAsInt());
            assertEquals("lcdev nosuch", f.get("command").getAsString());
            assertTrue(f.get("said").getAsString().startsWith("Incorrect argument"), f.toString());
            assertEquals("The script stopped at a line that failed", subject(r, 0));

            d = s.json("lcdev script run.txt keepgoing").getAsJsonObject("data");
            assertEquals(4, d.get("ran").getAsInt());
            assertEquals(2, d.get("result").getAsInt());
            assertEquals(7, d.getAsJsonArray("failed").get(1).getAsJsonObject().get("line").getAsInt());

            assertEquals("That name leaves the scripts folder", subject(s.json("lcdev script \"../self.txt\""), 0));
            assertEquals("There is no such script", subject(s.json("lcdev script none.txt"), 0));
            // a script running itself: eight run, the ninth is refused before any line
            r = s.json("lcdev script self.txt");
            JsonArray failures = r.getAsJsonArray("failures");
            assertEquals("Scripts are nested too deep", subject(r, 0));
            int stopped = 0;
            for (JsonElement e : failures)
                if (e.getAsJsonObject().get("subject").getAsString().startsWith("The script stopped")) stopped++;
            assertEquals(8, stopped);
            // Each of the eight levels that ran adds two facts.
            assertEquals(8, r.getAsJsonArray("facts").size() / 2);
        }
    }
}
