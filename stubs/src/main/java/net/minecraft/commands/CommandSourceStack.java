// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, where, with what permission.
package net.minecraft.commands;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission,
                              MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public CommandSourceStack m_165484_(CommandSource source) {
        return new CommandSourceStack(source, position, level, permission, server, entity);
    }

    public CommandSourceStack m_81327_(ServerLevel level) {
        return new CommandSourceStack(source, position, level, permission, server, entity);
    }

    public CommandSourceStack m_81348_(Vec3 position) {
        return new CommandSourceStack(source, position, level, permission, server, entity);
    }

    @Nullable
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public void m_243053_(Component message) {
        source.m_213846_(message);
    }

    /**
     * informAdmins is ignored here; in Minecraft a true value also relays the message to operators
     * when the source allows it, and a silent stack sends nothing.
     */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        if (source.m_6999_()) source.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        if (source.m_7028_()) source.m_213846_(message);
    }
}
