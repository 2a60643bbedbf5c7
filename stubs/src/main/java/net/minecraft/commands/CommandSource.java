// Stand-in for Minecraft 1.20.1's CommandSource: where a command's messages go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);

    boolean m_6999_();

    boolean m_7028_();

    boolean m_6102_();

    default boolean m_142559_() {
        return false;
    }
}
