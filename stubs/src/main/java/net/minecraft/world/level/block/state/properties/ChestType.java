// Stand-in for Minecraft 1.20.1's ChestType block state values.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
