// Stand-in for Lost Cities' LostCityFeature: attaches the "default" profile to the overworld and
// generates its fresh chunks.
package mcjty.lostcities.worldgen;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.WorldStyle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public class LostCityFeature {
    private final Map<ServerLevel, Info> infos = new WeakHashMap<>();

    @Nullable
    public synchronized IDimensionInfo getDimensionInfo(WorldGenLevel world) {
        ServerLevel level = world.m_6018_();
        // In this stub only the overworld is generated, always with the default profile, whereas
        // Lost Cities looks up which profile, if any, its configuration gives each dimension.
        if (!Level.f_46428_.equals(level.m_46472_())) return null;
        return infos.computeIfAbsent(level, l -> new Info(l, LostCityProfile.DEFAULT));
    }

    /** Generates a fresh chunk of a level that has a profile. */
    public void generate(ServerLevel level, LevelChunk chunk) {
        Info info = (Info) getDimensionInfo(level);
        if (info != null) info.feature.generate(chunk);
    }

    private static final class Info implements IDimensionInfo {
        private final ServerLevel level;
        private final LostCityProfile profile;
        private final LostCityTerrainFeature feature = new LostCityTerrainFeature(this);

        Info(ServerLevel level, LostCityProfile profile) {
            this.level = level;
            this.profile = profile;
        }

        @Override
        public long getSeed() {
            return level.getSeed();
        }

        @Override
        public WorldGenLevel getWorld() {
            return level;
        }

        @Override
        public ResourceKey<Level> getType() {
            return level.m_46472_();
        }

        @Override
        public LostCityProfile getProfile() {
            return profile;
        }

        @Override
        public WorldStyle getWorldStyle() {
            return AssetRegistries.WORLDSTYLES.get(level, profile.worldStyle());
        }
    }
}
