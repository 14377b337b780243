package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Deeper CPU/GPU pipelining: extra frames in flight beyond the stock 2-frame overlap.
 *
 * <p>Waiting only for everything except the last {@code extra} frames keeps that many more
 * frames queued, so the GPU is less likely to run dry while the CPU records.
 *
 * <p>Cost: up to {@code extra} additional frames of input latency. Controlled by
 * {@code deeperPipeline} plus {@code extraFramesInFlight}; the per-generation ring count is
 * {@code 2 + extra}.
 */
public final class PipelineDepth {
    public static final int STOCK_DEPTH = 2;

    private static int extra;
    private static boolean armed;

    private PipelineDepth() {
    }

    /** The gate for raising pipeline depth. */
    public static boolean enabled() {
        return Belderel.config().deeperPipeline;
    }

    /** Extra frames in flight requested by the config, clamped to 0..1. */
    public static int requestedExtra() {
        if (!enabled()) {
            return 0;
        }
        // Values above 1 are clamped to 1 and negative values to 0; a disabled gate always gives
        // 0.
        return Math.max(0, Math.min(Belderel.config().extraFramesInFlight, 1));
    }

    /**
     * Arms the deeper rings. A non-positive value keeps stock depth.
     */
    public static void armRings(int extraFrames){
        // Negative input is treated as 0, which leaves the rings unarmed.
        extra = Math.max(0, extraFrames);
        armed = extra > 0;
    }

    public static boolean armed() {
        return armed;
    }

    /** Number of per-generation rings: {@code 2 + extra}. */
    public static int poolCount() {
        return STOCK_DEPTH + extra;
    }

    /**
     * Moves the wait target {@code extra} frames earlier, but never to or past
     * {@code nextIndex}. Returns the stock wait target unchanged when not armed.
     */
    public static long adjustWaitTarget(long stockWaitIndex, long nextIndex) {
        if (!armed || extra <= 0) {
            return stockWaitIndex;
        }
        long earlier = stockWaitIndex - extra;
        // Example: stock target 10 with extra 1 gives 9. If the result would reach nextIndex it is
        // capped to nextIndex - 1.
        return earlier >= nextIndex ? nextIndex - 1 : earlier;
    }

    public static String stats(){
        return armed && extra > 0
                ? "pipeline depth: " + (STOCK_DEPTH + extra) + " frames in flight (extra " + extra + ")" :
                "pipeline depth: unchanged";
    }
}
