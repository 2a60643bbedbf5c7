/*
 * Tests turned multibuildings. Variants.turned rotates a grid of building cells by quarter turns
 * under an id ending in .r90, .r180 or .r270. turnedOf reads the base id, turn and anchor back
 * from such an id. The registry lookup rebuilds a turned multibuilding from its base when no cache
 * holds it.
 */
package com.dorvovo.lostcitiesdevtool.variants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VariantsTest {

    /** A multibuilding of dimX rows (x) of cells, e.g. "ab", "cd", "ef" is 3 by 2. */
    static MultiBuilding mb(String id, String... rows) {
        List<List<String>> g = new ArrayList<>();
        // split("") breaks a row into one-char building names.
        for (String r : rows) g.add(List.of(r.split("")));
        return new MultiBuilding(new MultiBuildingRE(rows.length, rows[0].length(), g).setRegistryName(new ResourceLocation(id)));
    }

    /**
     * Lists the buildings row by row along x, with rows separated by "/".
     */
    static String cells(MultiBuilding m) {
        StringBuilder b = new StringBuilder();
        for (int x = 0; x < m.getDimX(); x++) {
            b.append(x == 0 ? "" : "/");
            for (int z = 0; z < m.getDimZ(); z++) b.append(m.getBuilding(x, z));
        }
        return b.toString();
    }

    @Test
    void turnedMultibuildingsSwapTheirSidesAndNameTheirBaseTurnAndAnchor() {
        // Empties the turned cache so earlier tests leave no instances behind.
        Variants.clearTurned();
        MultiBuilding base = mb("t8:l", "ab", "cd", "ef");
        // A quarter of the 3 by 2 grid gives 2 by 3: the new first row is b d f, the old z = 1
        // column, then a c e.
        String[] grids = {"ab/cd/ef", "bdf/ace", "fe/dc/ba", "eca/fdb"};
        for (int q = 1; q < 4; q++) {
            MultiBuilding t = Variants.turned(base, q);
            assertEquals("t8:l.r" + q * 90, t.getId().toString());
            assertEquals(grids[q], cells(t));
            // The anchor is "a", the base's cell at 0, 0, for every turn.
            assertEquals(new Variants.Turned(new ResourceLocation("t8:l"), q, "a"), Variants.turnedOf(t));
            assertEquals("t8:l", Variants.multiId(t));
        }
        assertSame(base, Variants.turned(base, 4));
        // Turns wrap mod 4 and come from the cache, so -1 gives the same object as 3.
        assertSame(Variants.turned(base, 3), Variants.turned(base, -1));
        assertNull(Variants.turnedOf(null));
        // Only .r90, .r180 and .r270 count; no suffix, .r0, .r45 or trailing text give null.
        for (String id : new String[]{"t8:l", "t8:l.r0", "t8:l.r45", "t8:l.r90x"}) assertNull(Variants.turnedOf(mb(id, "a")), id);

        // after a restart the turned id is in no registry and no cache: the lookup rebuilds it from its base
        Variants.clearTurned();
        AssetRegistries.MULTI_BUILDINGS.load(Map.of(base.getId(), new MultiBuildingRE(3, 2,
                List.of(List.of("a", "b"), List.of("c", "d"), List.of("e", "f"))).setRegistryName(base.getId())));
        try {
            assertEquals("bdf/ace", cells(AssetRegistries.MULTI_BUILDINGS.get(null, "t8:l.r90")));
            // A turned id whose base is not registered gives null.
            assertNull(AssetRegistries.MULTI_BUILDINGS.get(null, "t8:none.r90"));
        } finally {
            AssetRegistries.MULTI_BUILDINGS.load(Map.of());
            Variants.clearTurned();
        }
    }
}
