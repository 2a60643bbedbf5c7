// Stand-in for Minecraft 1.20.1's Clearable: something whose contents can be emptied.
package net.minecraft.world;

import javax.annotation.Nullable;

public interface Clearable {
    void clearContent();

    static void m_18908_(@Nullable Object o) {
        if (o instanceof Clearable c) c.clearContent();
    }
}
