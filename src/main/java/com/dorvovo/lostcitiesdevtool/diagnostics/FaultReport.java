/*
 * Keeps an in-memory, append-only list of generation faults, shared across threads under a lock on
 * the list itself. report adds a fault and logs it. count and since(n) let a caller read only the
 * faults added after a point it noted.
 */
package com.dorvovo.lostcitiesdevtool.diagnostics;

import com.dorvovo.lostcitiesdevtool.platform.LostCitiesDevTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Chunks whose Lost Cities generation threw. The generation hook reports each; the server goes on.
 */
public final class FaultReport {

    /** {@code fault} is the exception and its message; {@code detail} its causes and first frames. */
    public record Fault(int chunkX, int chunkZ, String fault, List<String> detail) {}

    private static final int FRAMES = 12;
    private static final List<Fault> FAULTS = new ArrayList<>();

    private FaultReport() {}

    public static void report(int chunkX, int chunkZ, Throwable fault) {
        List<String> detail = new ArrayList<>();
        StackTraceElement[] frames = fault.getStackTrace();
        // At most 12 frames are kept; a shorter trace keeps all of its frames.
        for (int i = 0; i < Math.min(FRAMES, frames.length); i++) {
            detail.add("at " + frames[i]);
        }
        // Each cause in the chain is added, in order, after the frames.
        for (Throwable c = fault.getCause(); c != null; c = c.getCause()) {
            detail.add("caused by " + describe(c));
        }
        synchronized (FAULTS) {
            FAULTS.add(new Fault(chunkX, chunkZ, describe(fault), List.copyOf(detail)));
        }
        LostCitiesDevTool.LOGGER.error("Lost Cities could not generate chunk {}, {}", chunkX, chunkZ, fault);
    }

    private static String describe(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /** How many faults were reported since the start. */
    public static int count() {
        synchronized (FAULTS) {
            return FAULTS.size();
        }
    }

    /** The faults reported after the first {@code n}. */
    public static List<Fault> since(int n) {
        synchronized (FAULTS) {
            // n is clamped, so a count past the end gives an empty list rather than throwing; the
            // copy is made inside the lock, so later reports don't change it.
            return List.copyOf(FAULTS.subList(Math.min(n, FAULTS.size()), FAULTS.size()));
        }
    }
}
