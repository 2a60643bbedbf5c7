// Stand-in for Lost Cities' Staged: a planned value and whether it may be cached yet.
package mcjty.lostcities.worldgen.plan;

public record Staged<T>(T value, boolean cacheable) {
}
