// Stand-in for Minecraft 1.20.1's MapColor: the colours the stand-in blocks use.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor COLOR_RED = new MapColor(0x993333);

    /** 0xRRGGBB */
    public final int f_283871_;

    /**
     * Stores only the colour, with no id, unlike Minecraft's MapColor.
     */
    private MapColor(int col) {
        this.f_283871_ = col;
    }
}
