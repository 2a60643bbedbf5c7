// Stand-in for Lost Cities' ObjectSelector: one weighted choice of a selector list.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

public record ObjectSelector(float factor, String value) {
    /** Reads [{factor, <key>}], factor 1 when absent. */
    public static List<ObjectSelector> list(@Nullable JsonElement list, String key) {
        List<ObjectSelector> out = new ArrayList<>();
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                out.add(new ObjectSelector(o.has("factor") ? o.get("factor").getAsFloat() : 1f, o.get(key).getAsString()));
            }
        }
        return out;
    }

    /** A value drawn by factor; null when nothing has a positive factor. */
    @Nullable
    public static String pick(List<ObjectSelector> list, Random random) {
        float total = 0;
        for (ObjectSelector s : list) total += Math.max(0, s.factor);
        if (total <= 0) return null;
        float at = random.nextFloat() * total;
        String last = null;
        for (ObjectSelector s : list) {
            if (s.factor <= 0) continue;
            last = s.value;
            at -= s.factor;
            if (at < 0) break;
        }
        return last;
    }
}
