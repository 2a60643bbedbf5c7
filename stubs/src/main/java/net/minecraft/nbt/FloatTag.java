// Stand-in for Minecraft 1.20.1's FloatTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
