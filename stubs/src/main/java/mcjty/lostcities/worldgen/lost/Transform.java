// Stand-in for Lost Cities' Transform: quarter turns of a part about the chunk's middle.
package mcjty.lostcities.worldgen.lost;

public enum Transform {
    ROTATE_NONE, ROTATE_90, ROTATE_180, ROTATE_270;

    /** The chunk column (0-15) that column (x, z) turns to, clockwise seen from above. */
    public int[] turn(int x, int z) {
        for (int i = 0; i < ordinal(); i++) {
            int t = x;
            x = 15 - z;
            z = t;
        }
        return new int[]{x, z};
    }
}
