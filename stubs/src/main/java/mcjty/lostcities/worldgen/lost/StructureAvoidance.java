// Stand-in for Lost Cities' StructureAvoidance. The stand-in world has no structures.
package mcjty.lostcities.worldgen.lost;

public final class StructureAvoidance {
    private StructureAvoidance() {
    }

    public enum Result {
        NONE, DIRECT, ADJACENT, UNKNOWN;

        public boolean isKnown() {
            return this != UNKNOWN;
        }
    }
}
