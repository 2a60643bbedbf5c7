// Stand-in for Minecraft 1.20.1's CollectionTag: list and array tags as Java lists.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
