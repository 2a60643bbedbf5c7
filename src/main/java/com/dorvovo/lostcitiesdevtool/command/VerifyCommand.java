/*
 * Registers /lcdev verify, which replays Lost Cities building selection over a square of chunks
 * and reports what was chosen. register passes the optional radius and free words to verify.
 * verify parses the words, calls BuildingInfo.getBuildingInfo for each chunk, and builds a JSON
 * sample per building chunk with sample and box. Each sample goes to a Seen per building or
 * multibuilding id. After the walk it orders the ids, captures blocks for the first sample of as
 * many as fit under MAX_GENERATED with generate, then writes JSON data when Reply is capturing and
 * a chat summary. Samples are shared JsonObjects, so what generate adds shows up in the data that
 * list writes afterwards.
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dorvovo.lostcitiesdevtool.chat.Chat;
import com.dorvovo.lostcitiesdevtool.core.Reply;
import com.dorvovo.lostcitiesdevtool.diagnostics.FaultReport;
import com.dorvovo.lostcitiesdevtool.schem.BlockVolume;
import com.dorvovo.lostcitiesdevtool.variants.GenContext;
import com.dorvovo.lostcitiesdevtool.variants.Variants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.setup.CustomRegistries;
import mcjty.lostcities.setup.Registration;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * {@code /lcdev verify [radius] [words]}.
 *
 * <p>Walks a {@code (2*radius+1)} square of chunks around the source and replays
 * {@link BuildingInfo#getBuildingInfo(ChunkCoord, IDimensionInfo)} over it, reporting which buildings and
 * multibuildings were chosen. The blocks of one sample of each are then captured and counted, up to a
 * limit of chunks.
 */
public final class VerifyCommand {

    private VerifyCommand() {
    }

    /**
     * Extra blocks that span adds above the top floor's band, so the room above the last floor
     * falls inside the look box and the capture.
     */
    private static final int TOP_ROOM = 12;

    /** The radius used when none is given. */
    private static final int RADIUS = 8;

    /** At most this many chunks are captured in one run. */
    private static final int MAX_GENERATED = 64;

    /** At most this many never-chosen buildings are listed in data. */
    private static final int NEVER_LISTED = 100;

    /**
     * Radius defaults to RADIUS and is limited to 0..32. Radius 0 covers just the centre chunk,
     * and 32 gives 65 by 65 = 4225 chunks. words is greedy, so it takes everything after the
     * radius, and it can only be given together with a radius.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("lcdev")
                .then(Commands.m_82127_("verify")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> verify(ctx, RADIUS, ""))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 32))
                                .executes(ctx -> verify(ctx, IntegerArgumentType.getInteger(ctx, "radius"), ""))
                                .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                                        .executes(ctx -> verify(ctx, IntegerArgumentType.getInteger(ctx, "radius"),
                                                StringArgumentType.getString(ctx, "words")))))));
    }

    /**
     * Holds, per id, the chunk count and a bounded set of samples kept to show different floor
     * counts and part lists. offer is the only place that changes its fields.
     */
    private static final class Seen {
        /** How many chunks it was chosen in. */
        int chunks;
        /** The samples kept for the report. */
        final List<JsonObject> samples = new ArrayList<>();
        /** The distinct part lists seen, up to 256 of them. */
        final Set<String> variants = new LinkedHashSet<>();
        /** The distinct floor counts seen. */
        final Set<Integer> floors = new TreeSet<>();

        /**
         * chunks counts every offer, while variants stops growing at 256 entries and samples at
         * most. Example with most=2 and samples of 3 and 3 floors: a new 5-floor sample is new by
         * height, so the scan from the end finds that sample 1 repeats sample 0's floors and
         * replaces it, giving 3 and 5. If no sample repeats, the new one is dropped.
         */
        void offer(JsonObject sample, int most) {
            chunks++;
            String parts = sample.get("parts").toString();
            int height = sample.get("floors").getAsInt();
            // The size check comes first, so past 256 part lists add is not called and newParts
            // stays false. The part-list key is the JSON array's text.
            boolean newParts = variants.size() < 256 && variants.add(parts);
            boolean newHeight = floors.add(height);
            // Once the samples are full, only one bringing a new floor count or part list gets in, and it
            // takes the place of a sample whose floors (or parts) repeat another's.
            if (samples.size() < most) {
                samples.add(sample);
                return;
            }
            if (!newParts && !newHeight) {
                return;
            }
            // When newHeight is true, only floor repeats are looked for, even if the parts are new
            // as well.
            for (int i = samples.size() - 1; i >= 0; i--) {
                if (repeats(i, newHeight)) {
                    samples.set(i, sample);
                    return;
                }
            }
        }

        /**
         * Whether sample {@code i} shares its floor count, or its parts, with another sample.
         */
        private boolean repeats(int i, boolean byHeight) {
            JsonObject one = samples.get(i);
            for (int j = 0; j < samples.size(); j++) {
                if (j != i) {
                    JsonObject other = samples.get(j);
                    if (byHeight ? one.get("floors").equals(other.get("floors"))
                            : one.get("parts").equals(other.get("parts"))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Brigadier entry point. The work runs inside CommandSupport.guarded under the name verify,
     * and the int it yields is the command result.
     */
    private static int verify(CommandContext<CommandSourceStack> ctx, int radius, String words) {
        CommandSourceStack source = ctx.getSource();
        return CommandSupport.guarded(source, "verify", () -> verify(source, radius, words));
    }

    /**
     * Returns 0 when the dimension has no profile, a word is malformed, any chunk faulted or no
     * building was chosen, and 1 otherwise. The JSON data is written before the fault and empty
     * checks, so it is present on those failures too.
     */
    private static int verify(CommandSourceStack source, int radius, String words) {
        ServerLevel level = source.m_81372_();
        IDimensionInfo provider = Registration.LOSTCITY_FEATURE.get().getDimensionInfo(level);
        if (provider == null) {
            Chat.fail(source, "No Lost Cities profile is attached to this dimension",
                    String.valueOf(level.m_46472_().m_135782_()),
                    "Run it in a dimension Lost Cities generates, as in /execute in lostcities:lostcity run lcdev verify");
            return 0;
        }

        // Each word is samples=N, centre=x,z, a full id with a namespace, or a bare namespace.
        Set<String> wanted = new LinkedHashSet<>();
        List<String> named = new ArrayList<>();
        ChunkPos centre = new ChunkPos(BlockPos.m_274446_(source.m_81371_()));
        int most = 3;
        // An empty words string splits to one empty word, which no branch uses, leaving the
        // defaults: three samples, the source's own chunk and no names. A word whose colon comes
        // first is not taken as a full id and falls through to wanted.
        for (String word : words.trim().split("\\s+")) {
            if (word.startsWith("samples=")) {
                try {
                    // A value that does not parse is set to 0, so the range check below rejects
                    // it.
                    most = Integer.parseInt(word.substring(8));
                } catch (NumberFormatException e) {
                    most = 0;
                }
                if (most < 1 || most > 8) {
                    Chat.fail(source, "That is not a number of samples", word,
                            "samples=1 to samples=8. Three without it");
                    return 0;
                }

            } else if (word.startsWith("centre=")) {
                try {
                    // Fewer than two numbers throws an index or parse exception, and both are
                    // caught. Numbers after the second are ignored, so centre=1,2,3 centres on
                    // chunk 1,2.
                    String[] at = word.substring(7).split(",");
                    centre = new ChunkPos(Integer.parseInt(at[0]), Integer.parseInt(at[1]));
                } catch (RuntimeException e) {
                    Chat.fail(source, "That centre is not two chunk numbers", word,
                            "A chunk's x and z, as in centre=40,-12");
                    return 0;
                }
            } else if (word.indexOf(':') > 0) {
                named.add(word);
            } else if (!word.isEmpty()) {
                wanted.add(word);
            }
        }

        // Marks the fault count before the walk. FaultReport.since later returns what was reported
        // after this mark, which includes the captures because it runs after them.
        int faultsBefore = FaultReport.count();
        // Single buildings by chunk, and multibuildings once each from their corner chunk.
        Map<String, Seen> buildings = new LinkedHashMap<>();
        Map<String, Seen> multis = new LinkedHashMap<>();

        int city = 0;
        int built = 0;
        // Chunks on which BuildingInfo itself threw; at most 20 are kept, all are counted.
        JsonArray planFaults = new JsonArray();
        int planFaulted = 0;
        // Covers every chunk within radius of the centre on both axes, (2*radius+1) squared in
        // all.
        for (int cx = centre.f_45578_ - radius; cx <= centre.f_45578_ + radius; cx++) {
            for (int cz = centre.f_45579_ - radius; cz <= centre.f_45579_ + radius; cz++) {
                BuildingInfo info;
                try {
                    info = BuildingInfo.getBuildingInfo(new ChunkCoord(provider.getType(), cx, cz), provider);
                } catch (RuntimeException e) {
                    // Only the first 20 faulting chunks are recorded, but each is counted and skipped.
                    if (planFaulted++ < 20) {
                        JsonObject o = new JsonObject();
                        o.addProperty("chunkX", cx);
                        o.addProperty("chunkZ", cz);
                        o.addProperty("fault", e.getClass().getSimpleName() + ": " + e.getMessage());
                        planFaults.add(o);
                    }
                    continue;
                }
                if (info.isCity) {
                    city++;
                }
                if (!info.hasBuilding) {
                    continue;
                }
                built++;
                String id = String.valueOf(info.getBuilding().getId());
                JsonObject sample = sample(info, cx, cz);
                // box gives every single-building sample a one-chunk look command before it is
                // offered, whether or not Seen keeps it.
                box(level, sample, id, 1, 1);
                buildings.computeIfAbsent(id, k -> new Seen()).offer(sample, most);
                ILostChunkInfo.MultiBuildingInfo multi = info.multiBuildingPos.isMulti() ? info.getMultiBuildingInfo() : null;
                // Only the chunk at offset 0,0 of a multibuilding offers it, so each placement is
                // counted once and its box starts at that corner chunk.
                if (multi != null && multi.offsetX() == 0 && multi.offsetZ() == 0) {
                    // Under the variant's id where there is one.
                    String wholeId = info.multiBuilding == null ? String.valueOf(multi.buildingType())
                            : Variants.multiId(info.multiBuilding);
                    Seen whole = multis.computeIfAbsent(wholeId, k -> new Seen());
                    // A deep copy, so the size fields and the wider look box stay off the single
                    // building's sample.
                    JsonObject o = sample.deepCopy();
                    o.addProperty("chunksX", multi.w());
                    o.addProperty("chunksZ", multi.h());
                    box(level, o, wholeId, multi.w(), multi.h());
                    whole.offer(o, most);
                }
            }
        }

        // The order of capture: ids named in full, then ids in a wanted namespace, then the rest.
        List<Map<String, Seen>> both = List.of(multis, buildings);
        Set<Map.Entry<String, Seen>> order = new LinkedHashSet<>();
        // Ids named in full that were never chosen in the square.
        JsonArray namedNotChosen = new JsonArray();
        for (String id : named) {
            // A name counts as not chosen when neither map has it as a key. A name that is a key
            // in both maps adds both entries.
            int before = order.size();
            for (Map<String, Seen> each : both) {
                for (Map.Entry<String, Seen> e : each.entrySet()) {
                    if (e.getKey().equals(id)) order.add(e);
                }
            }
            if (order.size() == before) {
                namedNotChosen.add(id);
            }
        }
        for (Map<String, Seen> each : both) {
            for (Map.Entry<String, Seen> e : each.entrySet()) {
                // The namespace is the text before the first colon. A key without a colon gives an
                // empty prefix, which no parsed word supplies.
                if (wanted.contains(e.getKey().substring(0, Math.max(0, e.getKey().indexOf(':'))))) {
                    order.add(e);
                }
            }
        }
        // order is a set of entries, so entries already placed keep their earlier position and are
        // not added twice.
        for (Map<String, Seen> each : both) {
            order.addAll(each.entrySet());
        }
        int generated = 0;
        for (Map.Entry<String, Seen> e : order) {
            // Only the first sample is captured. It always exists, because offer adds samples
            // while there are fewer than most, and most is at least 1.
            JsonObject first = e.getValue().samples.get(0);
            int w = first.has("chunksX") ? first.get("chunksX").getAsInt() : 1;
            int h = first.has("chunksZ") ? first.get("chunksZ").getAsInt() : 1;
            // An id that does not fit is skipped rather than ending the loop, so later, smaller
            // ones can still fill the budget. At 60 of 64, a 3 by 2 multibuilding needing 6 is
            // passed over, and a single chunk after it brings the total to 61.
            if (generated + w * h > MAX_GENERATED) {
                continue;
            }
            generate(level, first, w, h);
            generated += w * h;
        }

        // Registered buildings in a wanted namespace that were never chosen in this square.
        List<String> never = new ArrayList<>();
        if (!wanted.isEmpty()) {
            for (ResourceLocation id : level.m_9598_().m_175515_(CustomRegistries.BUILDING_REGISTRY_KEY).m_6566_()) {
                // Compared with the keys of buildings only, not of multis.
                if (wanted.contains(id.m_135827_()) && !buildings.containsKey(id.toString())) {
                    never.add(id.toString());
                }
            }
        }

        // Faults reported while the square was walked.
        List<FaultReport.Fault> faults = FaultReport.since(faultsBefore);
        if (Reply.capturing()) {
            Reply.data("dimension", String.valueOf(level.m_46472_().m_135782_()));
            Reply.data("profile", provider.getProfile().getName());
            Reply.data("worldStyle", provider.getWorldStyle().getName());
            Reply.data("centreChunkX", centre.f_45578_);
            Reply.data("centreChunkZ", centre.f_45579_);
            Reply.data("radius", radius);
            // The size of the whole square, including chunks whose planning faulted.
            Reply.data("chunks", (2 * radius + 1) * (2 * radius + 1));
            Reply.data("cityChunks", city);
            Reply.data("buildingChunks", built);
            Reply.data("generated", generated);
            // Listed after the captures, so the captured samples carry generated true, the block
            // totals and the counts.
            Reply.data("buildings", list(buildings));
            Reply.data("multibuildings", list(multis));
            // The list is capped; the count is not.
            JsonArray neverOut = new JsonArray();
            never.stream().limit(NEVER_LISTED).forEach(neverOut::add);
            Reply.data("neverChosenCount", never.size());
            Reply.data("neverChosen", neverOut);
            Reply.data("namedNotChosen", namedNotChosen);
            Reply.data("planFaults", planFaults);
            JsonArray faultsOut = new JsonArray();
            for (FaultReport.Fault f : faults) {
                JsonObject o = new JsonObject();
                o.addProperty("chunkX", f.chunkX());
                o.addProperty("chunkZ", f.chunkZ());
                o.addProperty("fault", f.fault());
                JsonArray detail = new JsonArray();
                f.detail().forEach(detail::add);
                o.add("detail", detail);
                faultsOut.add(o);
            }
            Reply.data("faults", faultsOut);
        }

        Chat.header(source, "Verified",
                (2 * radius + 1) + " by " + (2 * radius + 1) + " chunks around " + centre.f_45578_ + ", " + centre.f_45579_);
        Chat.kv(source, "profile", provider.getProfile().getName());
        Chat.kv(source, "city chunks", city + ", " + built + " with a building");
        for (Map.Entry<String, Seen> e : multis.entrySet()) {
            Chat.kv(source, e.getKey(), e.getValue().chunks + " placed whole");
        }
        for (Map.Entry<String, Seen> e : buildings.entrySet()) {
            Chat.kv(source, e.getKey(), e.getValue().chunks + " chunks");
        }
        Chat.kv(source, "generated", generated + " chunks, one of each");

        if (!never.isEmpty()) {
            // Chat names at most 20 and counts the rest; with 25 never chosen, the last five
            // appear as and 5 more.
            Chat.warn(source, never.size() + " buildings were never chosen in this square: "
                    + String.join(", ", never.subList(0, Math.min(never.size(), 20)))
                    + (never.size() > 20 ? " and " + (never.size() - 20) + " more" : ""));
            Chat.note(source, "A wider square may find them. One that no city style names is never chosen anywhere.");
        }
        // planFaulted counts every planning fault, not only the 20 recorded in planFaults.
        int failed = planFaulted + faults.size();
        if (failed > 0) {
            // When faults is empty, failed > 0 means planFaulted > 0, so planFaults holds at least
            // one entry to quote.
            Chat.fail(source, failed + " chunks faulted", faults.isEmpty()
                    ? planFaults.get(0).getAsJsonObject().get("fault").getAsString() : faults.get(0).fault(),
                    "Each is in the log with the chunk it was in. Under json they are in data.faults and data.planFaults");
            return 0;
        }
        if (built == 0) {
            Chat.fail(source, "No building was chosen anywhere in the square", city + " city chunks",
                    city == 0 ? "No chunk here is city. The profile's cityChance decides that"
                            : "The city style names no building that the profile allows here");
            return 0;
        }
        return 1;
    }

    /**
     * Which parts built this chunk, from the lowest cellar to the top floor.
     */
    private static JsonObject sample(BuildingInfo info, int cx, int cz) {
        JsonObject o = new JsonObject();
        o.addProperty("chunkX", cx);
        o.addProperty("chunkZ", cz);
        o.addProperty("floors", info.getNumFloors());
        o.addProperty("cellars", info.getNumCellars());
        o.addProperty("groundY", info.getCityGroundLevel());
        GenContext.Instance inst = GenContext.instance(info);
        // quarters of 3 is recorded as 270.
        o.addProperty("rotation", inst.quarters() * 90);
        if (inst.skin() != null) {
            o.addProperty("skin", inst.skin());
        }
        JsonArray parts = new JsonArray();
        // Runs from -cellars to floors inclusive: 1 cellar and 3 floors give five entries, for -1
        // through 3. A null part is written as NOTHING MATCHED so the positions stay aligned.
        for (int i = -info.getNumCellars(); i <= info.getNumFloors(); i++) {
            BuildingPart part = info.getFloor(i);
            parts.add(part == null ? "NOTHING MATCHED" : String.valueOf(part.getId()));
        }
        o.add("parts", parts);
        return o;
    }

    /** The block band a sample occupies, six blocks a floor, clipped to the level's height. */
    private static int[] span(ServerLevel level, JsonObject sample) {
        int ground = sample.get("groundY").getAsInt();
        // Ground 64 with 1 cellar and 3 floors gives 58 up to 64 + 4*6 + TOP_ROOM = 100, and each
        // end is then clamped.
        return new int[]{
                Math.max(level.m_141937_(), ground - sample.get("cellars").getAsInt() * 6),
                Math.min(level.m_151558_() - 1, ground + (sample.get("floors").getAsInt() + 1) * 6 + TOP_ROOM)};
    }

    /** Adds the look command covering the w by h chunks this sample heads. */
    private static void box(ServerLevel level, JsonObject sample, String id, int w, int h) {
        int cx = sample.get("chunkX").getAsInt();
        int cz = sample.get("chunkZ").getAsInt();
        int[] span = span(level, sample);
        // The name is the id after its first colon, with anything other than letters, digits and
        // underscores turned into underscores, so ns:tower-1 becomes tower_1. An id without a
        // colon is used whole.
        String name = id.substring(id.indexOf(':') + 1).replaceAll("[^A-Za-z0-9_]", "_");
        // Starts false and is set true only by generate.
        sample.addProperty("generated", false);
        // Chunk 2, -1 with w and h of 1 gives x 32 to 47 and z -16 to -1. The far corner is
        // inclusive, hence the minus one.
        sample.addProperty("look", "lcdev look " + (cx * 16) + " " + span[0] + " " + (cz * 16) + " "
                + (cx * 16 + w * 16 - 1) + " " + span[1] + " " + (cz * 16 + h * 16 - 1) + " " + name);
    }

    /**
     * Captures the blocks of the w by h chunks this sample heads and records what they hold.
     */
    private static void generate(ServerLevel level, JsonObject sample, int w, int h) {
        int cx = sample.get("chunkX").getAsInt();
        int cz = sample.get("chunkZ").getAsInt();
        int[] span = span(level, sample);
        sample.addProperty("generated", true);
        // The height includes both ends of the span, hence the plus one.
        BlockVolume volume = BlockVolume.capture(level, new BlockPos(cx * 16, span[0], cz * 16),
                w * 16, span[1] - span[0] + 1, h * 16);
        sample.addProperty("blocks", volume.solid());
        sample.addProperty("commandBlocks", volume.commandBlocks());
        sample.addProperty("commandBlocksRun", volume.commandBlocksRun());
        JsonObject counts = new JsonObject();
        // Only the first twelve entries, in the order counts() returns them, are kept.
        volume.counts().entrySet().stream().limit(12).forEach(e -> counts.addProperty(e.getKey(), e.getValue()));
        sample.add("counts", counts);
    }

    /**
     * Writes one object per id in map order, with the chunk count, the number of distinct part
     * lists (capped at 256 by offer), the floor counts in ascending order and the kept samples.
     */
    private static JsonArray list(Map<String, Seen> seen) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Seen> e : seen.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getKey());
            o.addProperty("chunks", e.getValue().chunks);
            o.addProperty("variants", e.getValue().variants.size());
            JsonArray heights = new JsonArray();
            e.getValue().floors.forEach(heights::add);
            o.add("floors", heights);
            JsonArray samples = new JsonArray();
            e.getValue().samples.forEach(samples::add);
            o.add("samples", samples);
            out.add(o);
        }
        return out;
    }

}
