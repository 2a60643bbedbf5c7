// Stand-in for Minecraft 1.20.1's ServerPlayer (type only: the console has no player).
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public abstract class ServerPlayer extends Player {
}
