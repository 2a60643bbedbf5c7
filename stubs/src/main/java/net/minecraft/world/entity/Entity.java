// Stand-in for Minecraft 1.20.1's Entity: only what NoteCommand asks of a player. No entity is
// ever made by the stand-in host (the console has none).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class Entity {
    public abstract Level m_9236_();

    public abstract HitResult m_19907_(double reach, float partialTicks, boolean hitFluids);
}
