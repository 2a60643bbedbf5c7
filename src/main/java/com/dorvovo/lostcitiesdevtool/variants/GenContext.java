package com.dorvovo.lostcitiesdevtool.variants;

import com.dorvovo.lostcitiesdevtool.core.VariantKeys;
import com.dorvovo.lostcitiesdevtool.platform.Config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.CompiledPalette;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-part generation context: the building's resolved variant instance plus the part's own
 * skin, floor and connections. Construction compiles the skin maps and picks the rules that
 * apply to the floor, so generating blocks stays cheap.
 */
public final class GenContext {
    /** The resolved per-building asset instance, shared by every part of it. */
    public record Instance(
            int quarters, int originX, int originZ,
            @Nullable String skin,
            @Nullable VariantKeys.Skin multiSkin,
            @Nullable VariantKeys.Skin buildingSkin,
            List<Skins.Rule> rules, String[] targets, String buildingId,
            @Nullable VariantKeys.Connections connections,
            boolean declares) {
    }

    final BuildingInfo info;
    final Instance instance;
    final int floor;
    @Nullable
    final VariantKeys.Skin partSkin;
    public final VariantKeys.Connections connections;

    /**
     * Compiled skin maps in application order: multi, building, part. Each map works on the
     * previous map's result.
     */
    private final List<Skins.Compiled> maps = new ArrayList<>();
    private final List<Integer> ruleIndex = new ArrayList<>(); // applicable rules, floor-baked
    /**
     * When false, command() returns its input untouched. It is set when the building turns or any
     * skin rewrites commands.
     */
    private final boolean commands;
    private final List<Skins.Compiled> commandMaps = new ArrayList<>(); // skins that also rewrite commands

    private GenContext(BuildingInfo info, Instance i, int floor,
                       @Nullable VariantKeys.Skin partSkin, VariantKeys.Connections conn) {
        this.info = info;
        this.instance = i;
        this.floor = floor;
        this.partSkin = partSkin;
        this.connections = conn;
        // multi, building and part skins, applied in that order
        var skins = new VariantKeys.Skin[]{i.multiSkin, i.buildingSkin, partSkin};
        for (var s : skins) {
            // A missing or empty skin adds nothing, not even a warning.
            if (s == null || s.map().isEmpty()) continue;
            var c = Skins.compile(s);
            // Unknown names are reported once per skin name and name list, then dropped. The rest
            // of the skin still applies.
            if (!c.unknown.isEmpty())
                Variants.warnOnce("skin:" + s.name() + c.unknown,
                        "DevTool skin '" + s.name() + "' names blocks this game does not have: " + c.unknown);
            // Skipped when every entry was unknown; with no keys, its keep list alone would change
            // nothing.
            if (c.isEmpty()) continue;
            maps.add(c);
            if (s.commands()) commandMaps.add(c);
        }
        commands = i.quarters != 0 || !commandMaps.isEmpty();
        // Indices rather than copies, so map() can read the pre-drawn target at the same position
        // in instance.targets.
        for (int r = 0; r < i.rules.size(); r++)
            if (i.rules.get(r).floor(floor)) ruleIndex.add(r);
    }

    public int quarters() {
        return instance.quarters;
    }

    /**
     * Null when variants are off, or neither the building nor the part declares anything that
     * changes generation.
     */
    @Nullable
    public static GenContext of(BuildingInfo info, IBuildingPart part, int height) {
        // Resolved even when this part ends up with no context, so the building-level pick is
        // cached once.
        var inst = instance(info);
        var partId = Variants.qualify(part.getName());
        // With variants off a part's own keys are not read either, so every part is Lost Cities'.
        var pa = Config.variants() ? VariantData.part(partId) : null;
        @Nullable VariantKeys.Skin partSkin = null;
        var conn = inst.connections;
        if (pa != null) {
            if (!pa.skins().isEmpty()) partSkin = partSkin(info, inst, pa, partId);
            if (pa.connections() != null) conn = pa.connections();
        }
        // Unset on the building, multi and part means the stock Lost Cities connections.
        if (conn == null) conn = VariantKeys.Connections.LOSTCITIES;
        var wears = partSkin != null && !partSkin.isBase();
        // A base part skin alone does not count as a change.
        if (!inst.declares && !wears && conn == VariantKeys.Connections.LOSTCITIES) return null;
        // Floors are 6 blocks tall, counted from city ground. With ground 64, height 70 gives
        // floor 1 and height 63 gives floor -1.
        var floor = Math.floorDiv(height - info.getCityGroundLevel(), 6);
        return new GenContext(info, inst, floor, partSkin, conn);
    }

    /**
     * A part skin follows its building skin when the building has one, unless the part opts
     * into its own; else a hash pick across the part's own list.
     */
    @Nullable
    public static VariantKeys.Skin partSkin(BuildingInfo info, Instance inst, VariantKeys.Asset pa, String partId) {
        // The part skin is looked up by the name of its building's skin.
        if (inst.skin != null && !pa.ownSkin()) return pa.skin(inst.skin);
        // Mixed with the building origin and the part name. Each part draws independently, and the
        // same part in the same building always gets the same skin.
        return VariantKeys.pickSkin(pa.skins(), VariantKeys.unit(VariantKeys.mix(
                info.provider.getSeed(), Variants.PART_SKIN, inst.originX, inst.originZ, VariantKeys.name(partId))));
    }

    /**
     * Computed once per building and cached on it.
     */
    public static Instance instance(BuildingInfo info) {
        // The cast assumes every BuildingInfo also implements VariantHolder.
        var holder = (VariantHolder) info;
        var held = holder.lostcitiesdevtool$variant();
        if (held instanceof Instance i) return i;
        // Config.variants() is read here and in of(); a cached instance keeps the setting it was
        // computed with.
        var computed = compute(info);
        holder.lostcitiesdevtool$setVariant(computed);
        return computed;
    }

    private static Instance compute(BuildingInfo info) {
        var seed = info.provider.getSeed();
        // origin chunk of the building, the multi building's corner when it is part of one
        var ox = info.coord.chunkX();
        var oz = info.coord.chunkZ();
        if (info.multiBuildingPos != null && info.multiBuildingPos.isMulti()) {
            // Subtracting the position within the multi building gives all of its chunks one
            // origin, and so one skin draw and one set of rule targets.
            ox -= info.multiBuildingPos.x();
            oz -= info.multiBuildingPos.z();
        }
        // With variants off the instance declares nothing and of() reads no part keys, so it
        // returns null for every part.
        if (!Config.variants()) return new Instance(0, ox, oz, null, null, null,
                List.of(), new String[0],
                info.buildingType == null ? "" : info.buildingType.getId().toString(),
                null, false);

        var quarters = Variants.quarters(info);
        var buildingId = info.buildingType == null ? "" : info.buildingType.getId().toString();
        var ba = VariantData.building(buildingId);
        var ma = info.multiBuilding == null ? null
                : VariantData.multi(Variants.multiId(info.multiBuilding));

        // building inherits multi skin
        var u = VariantKeys.unit(VariantKeys.mix(seed, Variants.SKIN, ox, oz));
        @Nullable String skin = null;
        @Nullable VariantKeys.Skin multiSkin = null;
        @Nullable VariantKeys.Skin buildingSkin = null;
        if (ma != null && !ma.skins().isEmpty()) {
            multiSkin = VariantKeys.pickSkin(ma.skins(), u);
            skin = multiSkin == null ? null : multiSkin.name();
            // Inside a multi building, the building skin is the one named like the multi skin.
            buildingSkin = ba == null || skin == null ? null : ba.skin(skin);
        } else if (ba != null && !ba.skins().isEmpty()) {
            buildingSkin = VariantKeys.pickSkin(ba.skins(), u);
            skin = buildingSkin == null ? null : buildingSkin.name();
        }

        // style rules are off when an asset disables them or a picked skin is final
        var rulesOn = (ba == null || ba.skinRules()) && (ma == null || ma.skinRules())
                && (multiSkin == null || !multiSkin.fin())
                && (buildingSkin == null || !buildingSkin.fin());
        List<Skins.Rule> rules = List.of();
        String[] targets = new String[0];
        // A building without a city style gets no rules.
        if (rulesOn && info.getCityStyle() != null) {
            var st = VariantData.style(info.getCityStyle().getId().toString());
            if (st != null && st.rules() != null && !st.rules().isEmpty()) {
                var group = info.multiBuilding != null ? Variants.multiGroup(Variants.multiId(info.multiBuilding))
                        : Variants.buildingGroup(buildingId);
                var instanceId = info.multiBuilding != null ? Variants.multiId(info.multiBuilding) : buildingId;
                var biome = biome(info, ox, oz);
                var all = Skins.rules(st.rules());
                var kept = new ArrayList<Skins.Rule>();
                var chosen = new ArrayList<String>();
                for (int i = 0; i < all.size(); i++) {
                    var r = all.get(i);
                    // Any of instance id, group, building id or building group can name the rule.
                    // The set drops duplicates, e.g. instanceId equals buildingId outside a multi
                    // building.
                    if (!r.building(new LinkedHashSet<>(List.of(instanceId, group, buildingId,
                            Variants.buildingGroup(buildingId)))))
                        continue;
                    if (!r.biome(info.provider.getWorld().m_9598_(), biome)) continue;
                    kept.add(r);
                    // Drawn once per origin with the rule's index in the full list, so an earlier
                    // rule being left out does not change later draws.
                    chosen.add(r.target(
                            VariantKeys.unit(VariantKeys.mix(seed, Variants.RULE, ox, oz, i))));
                }
                // kept and chosen stay aligned: targets[i] belongs to rules.get(i).
                rules = List.copyOf(kept);
                targets = chosen.toArray(new String[0]);
            }
        }

        // connections from the building asset first, then the multi asset
        var conn = ba != null && ba.connections() != null ? ba.connections()
                : ma != null ? ma.connections() : null;
        // of() uses this to skip parts. A base skin or stock connections alone do not count.
        var declares = quarters != 0
                || (multiSkin != null && !multiSkin.isBase())
                || (buildingSkin != null && !buildingSkin.isBase())
                || !rules.isEmpty()
                || (conn != null && conn != VariantKeys.Connections.LOSTCITIES);
        return new Instance(quarters, ox, oz, skin, multiSkin, buildingSkin,
                rules, targets, buildingId, conn, declares);
    }

    @Nullable
    private static Holder<Biome> biome(
            BuildingInfo info, int ox, int oz) {
        try {
            var level = info.provider.getWorld().m_6018_();
            var cache = level.m_7726_();
            var gen = cache.m_8481_();
            // sampled at the chunk centre, at city ground level
            var y = info.getCityGroundLevel();
            // Block coordinate at the chunk centre: chunk 3 gives 56, chunk -1 gives -8.
            return gen.m_62218_().m_203407_(QuartPos.m_175400_((ox << 4) + 8),
                    QuartPos.m_175400_(y),
                    QuartPos.m_175400_((oz << 4) + 8), cache.m_214994_().m_224579_());
        } catch (Exception e) {
            // Without a biome, every rule that filters by biome is left out.
            return null;
        }
    }

    /**
     * The building's compiled palette with the multi and building skin palettes, the part's
     * local palette and the part skin palette layered on top.
     */
    public CompiledPalette palette(IBuildingPart part) {
        var world = info.provider.getWorld();
        var p = info.getCompiledPalette();
        // Order matters: the part skin palette goes on last, above the part's local palette.
        p = overlay(p, instance.multiSkin);
        p = overlay(p, instance.buildingSkin);
        var local = part.getLocalPalette(world);
        if (local != null) p = new CompiledPalette(p, new Palette[]{local});
        p = overlay(p, partSkin);
        return p;
    }

    private CompiledPalette overlay(CompiledPalette p, @Nullable VariantKeys.Skin s) {
        if (s == null || s.palette() == null) return p;
        var pal = AssetRegistries.PALETTES.get(info.provider.getWorld(), s.palette());
        // Warns once per palette name and leaves the palette as it was.
        if (pal == null) {
            Variants.warnOnce("palette:" + s.palette(),
                    "DevTool skin '" + s.name() + "' names palette '" + s.palette()
                            + "', which Lost Cities does not have");
            return p;
        }
        return new CompiledPalette(p, new Palette[]{pal});
    }

    /**
     * Compiled skin maps, then the first matching rule in declaration order with its
     * pre-drawn target. Chars a skin keeps are left alone by that skin.
     */
    @Nullable
    public BlockState map(char c, @Nullable BlockState s) {
        // Null passes through untouched.
        if (s == null) return null;
        for (var m : maps) s = m.apply(c, s);
        for (int i : ruleIndex) {
            var r = instance.rules.get(i);
            // Rules test the skinned state, and only the first match applies.
            if (r.matches(c, s)) return States.replace(s, instance.targets[i]);
        }
        return s;
    }

    public BlockState turn(BlockState s) {
        return States.turn(s, instance.quarters);
    }

    /** Applies command-enabled skins and the building's turn to a command string. */
    public String command(String cmd) {
        if (!commands) return cmd;
        for (var m : commandMaps) cmd = States.mapCommandStates(cmd, m);
        // Geometry is turned before the states inside the command.
        if (instance.quarters != 0)
            cmd = States.turnCommandStates(
                    VariantKeys.turnCommandGeometry(cmd, instance.quarters), instance.quarters);
        return cmd;
    }

    public ServerLevel level() {
        return info.provider.getWorld().m_6018_();
    }
}
