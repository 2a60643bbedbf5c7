/*
 * Starts a test server on a small pack in two namespaces. Checks that Lost Cities assets load from
 * both .json and .json5. Checks that `lcdev findings` reports the load-time check, filtered by
 * whole namespace names. The second test turns validation and .json5 reading off through the mod
 * config and compares file counts before and after.
 */
package com.dorvovo.lostcitiesdevtool.validate;

import com.dorvovo.lostcitiesdevtool.TestServer;
import com.dorvovo.lostcitiesdevtool.variants.VariantData;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LoadCheckTest {

    /** alpha (in .json5): a 3-chunk multibuilding in an area of 2, an error; beta: a turned 8-wide part, a warning */
    static void pack(Path dir) throws Exception {
        TestServer.asset(dir, "alpha", "worldstyles", "w.json5",
            "// world\n{\"multisettings\": {\"areasize\": 2, /* small */},\n \"citystyles\": [{\"citystyle\": \"alpha:cs\",},],\n}");
        TestServer.asset(dir, "alpha", "citystyles", "cs.json",
            "{'selection': 'norepeat', 'selectors': {'multibuildings': [{'value': 'alpha:big'}]}}");
        TestServer.asset(dir, "alpha", "multibuildings", "big.json5",
            "{\"dimx\": 3, \"dimz\": 1, // wide\n \"rotations\": [0, 180,], \"buildings\": [[\"a\"], [\"b\"], [\"c\"]]}");
        TestServer.asset(dir, "beta", "buildings", "b.json", "{'rotations': [0, 90], 'parts': [{'part': 'beta:p'}]}");
        TestServer.asset(dir, "beta", "parts", "p.json", "{'xsize': 8}");
        // p.json and p.json5 share a name, giving two candidates for the part beta:p.
        TestServer.asset(dir, "beta", "parts", "p.json5", "{'xsize': 16}");
    }

    static int count(JsonObject reply, String key) {
        return reply.getAsJsonObject("data").get(key).getAsInt();
    }

    @Test
    void loadReadsJsonAndJson5AndFindingsFilterByNamespace(@TempDir Path dir) throws Exception {
        pack(dir);
        try (TestServer s = TestServer.start(dir, 1)) {
            // Rotations [0, 180] read from big.json5 give weight 1 at indices 0 and 2.
            assertArrayEquals(new float[] {1, 0, 1, 0}, VariantData.multi("alpha:big").rotations().weights());
            assertEquals("norepeat", VariantData.style("alpha:cs").selection());
            JsonObject all = s.json("lcdev findings");
            // ok is false because alpha holds an error, even though beta only warns.
            assertFalse(all.get("ok").getAsBoolean());
            assertEquals(2, count(all, "findingsInAll"));
            JsonObject beta = s.json("lcdev findings beta");
            assertTrue(beta.get("ok").getAsBoolean());
            // the .json part wins over its .json5 twin, so it is 8 wide
            String f = beta.getAsJsonArray("findings").get(0).toString();
            assertTrue(f.startsWith("{\"severity\":\"warn\",\"file\":\"beta:lostcities/parts/p.json\",\"namespace\":\"beta\""), f);
            JsonObject alpha = s.json("lcdev findings alpha");
            assertEquals(0, alpha.get("result").getAsInt());
            assertEquals(1, alpha.getAsJsonArray("findings").size());
            // The failure names big.json even though the file on disk is big.json5.
            assertEquals("alpha:lostcities/multibuildings/big.json", alpha.getAsJsonArray("failures")
                .get(0).getAsJsonObject().get("where").getAsString());
            assertEquals(2, s.json("lcdev findings alpha beta").getAsJsonArray("findings").size());
            // Namespaces are matched whole, so the prefix `al` selects nothing and the reply is
            // ok.
            JsonObject al = s.json("lcdev findings al");
            assertTrue(al.get("ok").getAsBoolean());
            assertEquals(0, al.getAsJsonArray("findings").size());
        }
    }

    @Test
    void switchedOffNothingIsCheckedAndJson5IsNotRead(@TempDir Path dir) throws Exception {
        pack(dir);
        // The config itself carries a comment and a trailing comma.
        Path config = TestServer.write(dir, "config/lostcities_devtool.json",
            "{ // both off\n \"validateOnLoad\": false, \"acceptJson5Extension\": false,\n}");
        int files;
        try (TestServer s = TestServer.start(dir, 1)) {
            // With .json5 off, big.json5 is never read, so alpha:big has no data.
            assertNull(VariantData.multi("alpha:big"));
            JsonObject r = s.json("lcdev findings");
            assertFalse(r.get("ok").getAsBoolean());
            assertFalse(r.getAsJsonObject("data").get("checked").getAsBoolean());
            assertEquals(0, count(r, "findingsInAll"));
            assertEquals("validateOnLoad is off, so nothing was checked.", r.getAsJsonArray("warnings").get(0).getAsString());
            files = count(r, "files");
        }
        Files.delete(config);
        try (TestServer s = TestServer.start(dir, 1)) {
            // Without the config both switches take their defaults. Three .json5 files exist, but
            // p.json5 shares its name with p.json, and the count rises by two.
            assertEquals(files + 2, count(s.json("lcdev findings"), "files"));
        }
    }
}
