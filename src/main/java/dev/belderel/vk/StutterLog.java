package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Stutter attribution telemetry. On every world join a 120 s observation
 * window opens; a frame slower than 80 ms inside that window is logged with
 * its breakdown (emulation, GPU wait, acquire, other) and the descriptor pool
 * and framebuffer counters, at most once every 10 s.
 *
 * Everything is gated behind the {@code stutterLog} config flag.
 */
public final class StutterLog {

    private static final long WINDOW_NS        = 120L * 1_000_000_000L;
    private static final long SLOW_FRAME_NS    =  80L * 1_000_000L;
    private static final long THROTTLE_NS      =  10L * 1_000_000_000L; // no spam

    /**
     * Long.MAX_VALUE marks that no world has been joined yet.
     */
    private static volatile long windowStart = Long.MAX_VALUE;
    private static volatile long lastReport;
    private static volatile long lastEventLog;

    private static volatile long poolCreates;
    private static volatile long poolResets;
    private static volatile long fbEvicts;

    private StutterLog() {
        // pure static telemetry sink.
    }

    /** Opens the observation window and resets the counters after a world join. */
    public static void markWorldJoin() {
        if (!Belderel.config().stutterLog) {
            return;
        }
        windowStart = System.nanoTime();
        poolCreates = 0;
        poolResets  = 0;
        fbEvicts    = 0;
        Belderel.LOGGER.info("[Belderel] Stutter telemetry armed (120s window after world join)");
    }

    /**
     * Reports a slow frame inside the window. The time not covered by
     * {@code emuNs}, {@code gpuWaitNs} and {@code acquireNs} is logged as "other".
     */
    public static void noteFrame(long totalNs, long emuNs, long gpuWaitNs, long acquireNs) {
        if (!Belderel.config().stutterLog) {
            return;
        }
        long now = System.nanoTime();
        // The sentinel is checked first because now - Long.MAX_VALUE is a large negative value and
        // would otherwise pass the window test.
        if (windowStart == Long.MAX_VALUE || now - windowStart > WINDOW_NS) {
            return;
        }
        if (totalNs < SLOW_FRAME_NS) {
            return;
        }
        // The throttle is global. lastReport is not reset on world join, so a report shortly
        // before a join also delays the first one in the new window.
        if (now - lastReport < THROTTLE_NS) {
            return;
        }
        lastReport = now;
        // Clamped at zero when the parts exceed the total: for example, a total of 90 ms with
        // parts of 50 + 30 + 20 logs other as 0.
        long other = Math.max(0, totalNs - emuNs - gpuWaitNs - acquireNs);
        Belderel.LOGGER.warn(
                "[Belderel] STUTTER {}ms = emu {}ms + gpuWait {}ms + acquire {}ms + other {}ms | pools +{} resets {} fbEvicts {}",
                ms(totalNs), ms(emuNs), ms(gpuWaitNs), ms(acquireNs), ms(other),
                poolCreates, poolResets, fbEvicts);
    }

    public static void notePoolCreate() {
        if (Belderel.config().stutterLog) poolCreates++;
    }

    public static void notePoolReset(int blocks) {
        if (!Belderel.config().stutterLog) {
            return;
        }
        // Counts reset blocks, not calls: two calls with 3 blocks each add 6.
        poolResets += blocks;

        // Periodic info log, at most every 15 s.
        long now = System.nanoTime();
        // Only notePoolReset drives this periodic log, so with no resets nothing is printed.
        if (now - lastEventLog >= 15_000_000_000L) {
            lastEventLog = now;
            Belderel.LOGGER.info(
                    "[Belderel] descriptor churn: +{} pools, {} block resets, {} fb evicts since world join",
                    poolCreates, poolResets, fbEvicts);
        }
    }

    public static void noteFramebufferEvict() {
        if (Belderel.config().stutterLog) fbEvicts++;
    }

    private static String ms(long ns) {
        // Uses the default locale, so 80_000_000 ns prints as 80.0 with that locale's decimal
        // separator.
        return String.format("%.1f", ns / 1_000_000.0);
    }
}
