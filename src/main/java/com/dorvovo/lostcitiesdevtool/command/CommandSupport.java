/*
 * Helpers the commands use around their work. guarded wraps a command body so any exception
 * becomes a logged failure and a result of 0. capture builds a CommandSource that passes message
 * text to a consumer. workshop and plotUnder find the workshop dimension and then the plot at the
 * source's block column; each reports a failure through Chat and returns null when it cannot.
 * describe turns a plot into a JsonObject of its layout, saved settings and top height.
 */
package com.dorvovo.lostcitiesdevtool.command;

import com.dorvovo.lostcitiesdevtool.chat.Chat;
import com.dorvovo.lostcitiesdevtool.core.Layout;
import com.dorvovo.lostcitiesdevtool.platform.LostCitiesDevTool;
import com.dorvovo.lostcitiesdevtool.workshop.Boundaries;
import com.dorvovo.lostcitiesdevtool.workshop.SettingsStore;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * What the commands share: running a command body so a throw becomes a failure, capturing what a
 * command says, and finding the workshop level and the plot under the source.
 */
public final class CommandSupport {

    /**
     * The key lostcities_devtool:workshop; workshop looks the level up by it and prints it in the
     * failure when the level is absent.
     */
    private static final ResourceKey<Level> WORKSHOP = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("lostcities_devtool", "workshop"));

    private CommandSupport() {}

    /** A command's body; it may throw. */
    @FunctionalInterface
    public interface Body {
        int run() throws Exception;
    }

    /** Runs the body; a throw is logged and said as a failure, and the result is 0. */
    public static int guarded(CommandSourceStack src, String what, Body body) {
        try {
            // Only Exception is caught, so an Error still leaves the command unhandled.
            return body.run();
        } catch (Exception e) {
            LostCitiesDevTool.LOGGER.error("lcdev {} failed", what, e);
            // Chat gets the exception's toString, its class and message; the full trace goes only
            // to the log.
            Chat.fail(src, "lcdev " + what + " failed: " + e, null, "The server log has the whole trace");
            return 0;
        }
    }

    /** A source that hands the text of every message it gets on to {@code sink}. */
    public static CommandSource capture(Consumer<String> sink) {
        return new CommandSource() {
            @Override
            public void m_213846_(Component message) {
                // Only the plain text of each message reaches the sink, so styling is dropped.
                sink.accept(message.getString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        };
    }

    /** The workshop level, or null, said as a failure, when this world has none. */
    @Nullable
    public static ServerLevel workshop(CommandSourceStack src) {
        ServerLevel level = src.m_81377_().m_129880_(WORKSHOP);
        if (level == null) {
            Chat.fail(src, "This world has no workshop level", WORKSHOP.m_135782_().toString(),
                    "The mod's own data pack brings the dimension; check that it loaded");
        }
        return level;
    }

    /** The plot the source stands on in the workshop, or null, said as a failure with {@code hint} as the fix. */
    @Nullable
    public static Layout.Plot plotUnder(CommandSourceStack src, String hint) {
        ServerLevel workshop = workshop(src);
        if (workshop == null) return null;
        // A reference comparison: the source must be in the very level returned above, and the
        // failure names the dimension it is in instead.
        if (src.m_81372_() != workshop) {
            Chat.fail(src, "This is not the workshop", String.valueOf(src.m_81372_().m_46472_().m_135782_()), hint);
            return null;
        }
        // Layout.plotAt is given the block x and z of this position, so the source's height never
        // changes which plot is found.
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        Layout.Plot plot = Layout.plotAt(pos.m_123341_(), pos.m_123343_());
        if (plot == null) {
            Chat.fail(src, "There is no plot here", pos.m_123341_() + " " + pos.m_123343_(), hint);
        }
        return plot;
    }

    /** A plot as data: where it is, its saved settings and its top. */
    public static JsonObject describe(MinecraftServer server, ServerLevel level, Layout.Plot plot) {
        JsonObject o = new JsonObject();
        o.addProperty("id", plot.id());
        o.addProperty("row", plot.row());
        o.addProperty("chunkX", plot.cx());
        o.addProperty("chunkZ", plot.cz());
        o.addProperty("width", plot.width());
        o.addProperty("height", plot.height());
        o.addProperty("blockMinX", plot.blockMinX());
        o.addProperty("blockMinZ", plot.blockMinZ());
        // settings stays null when loading throws; JsonObject.add stores null as a JSON null, so
        // the settings key is always present in the result.
        JsonObject settings = null;
        try {
            settings = SettingsStore.load(server, plot.id());
        } catch (IOException e) {
            // unreadable settings: the top is then taken from the blocks, as look does
        }
        o.add("settings", settings);
        // Without settings the top is one above the highest block found in the plot; with settings
        // Boundaries.topOf works it out from them.
        o.addProperty("top", settings == null ? Boundaries.highestIn(level, plot) + 1
                : Boundaries.topOf(level, plot, settings));
        return o;
    }
}
