// Stand-in for Minecraft 1.20.1's HitResult: what a look trace found.
package net.minecraft.world.phys;

/**
 * Empty here, whereas Minecraft's HitResult holds the hit location and type.
 */
public abstract class HitResult {
}
