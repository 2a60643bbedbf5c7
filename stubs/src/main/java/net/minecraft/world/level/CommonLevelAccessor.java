// Stand-in for Minecraft 1.20.1's CommonLevelAccessor.
package net.minecraft.world.level;

public interface CommonLevelAccessor extends LevelReader, LevelWriter {
}
