// Stand-in for Minecraft 1.20.1's Player (type only).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
