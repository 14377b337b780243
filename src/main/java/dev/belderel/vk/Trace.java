/*
 * Writes numbered single-line log marks, but only while the config's trace flag is set; each
 * method checks the flag itself, so callers need no guard.
 */
package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Sequence-numbered, single-line, grep-able stage marks for crash bisection.
 * Logged only when tracing is enabled in the config.
 */
public final class Trace {

    /**
     * Shared by all three methods and bumped only when a line is logged, so logged marks number 0,
     * 1, 2 without gaps.
     */
    private static long seq;

    private Trace() {}

    public static void mark(String what) {
        if (Belderel.config().trace) {
            Belderel.LOGGER.info("[Belderel][trace {}] {}", seq++, what);
        }
    }

    public static void mark(String what, Object detail) {
        if (Belderel.config().trace) {
            Belderel.LOGGER.info("[Belderel][trace {}] {} : {}", seq++, what, detail);
        }
    }

    public static void barrier(int srcStage, int dstStage, int memCount, int bufCount, int imgCount) {
        if (Belderel.config().trace) {
            Belderel.LOGGER.info("[Belderel][trace {}] barrier src=0x{} dst=0x{} mem={} buf={} img={}",
                seq++, Integer.toHexString(srcStage), Integer.toHexString(dstStage),
                memCount, bufCount, imgCount);
        }
    }
}
