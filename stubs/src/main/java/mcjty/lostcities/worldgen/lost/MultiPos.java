// Stand-in for Lost Cities' MultiPos: a chunk's cell (x, z) in a w by h building.
package mcjty.lostcities.worldgen.lost;

public record MultiPos(int x, int z, int w, int h) {
    public static final MultiPos SINGLE = new MultiPos(0, 0, 1, 1);

    public boolean isMulti() {
        return w > 1 || h > 1;
    }

    public boolean isSingle() {
        return !isMulti();
    }
}
