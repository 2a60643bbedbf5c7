// Stand-in for Minecraft 1.20.1's Vec3: a point with double coordinates.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

/**
 * Coordinates only; the game's vector math methods are absent.
 */
public class Vec3 implements Position {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
