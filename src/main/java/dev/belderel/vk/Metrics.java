/*
 * Counts rendered frames and, about every 30 seconds, logs per-frame averages of counters kept by
 * the descriptor, barrier and multi-draw emulations, followed by the FrameProfiler summary. The
 * report subtracts a stored snapshot of each cumulative counter, then replaces the snapshot, so
 * each line covers only its own window. Nothing runs unless metrics is configured or Belderel is
 * emulating.
 */
package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Lightweight steady-state counters, printed every ~30 seconds.
 * Everything here is a per-frame delta of counters the emulations already maintain, so the
 * hot path pays nothing.
 */
public final class Metrics {
    private static final long INTERVAL_NS = 30_000_000_000L;

    /**
     * Zero means no baseline has been taken yet.
     */
    private static long lastReport;
    private static long frames;

    /**
     * Counter values at the previous report; the next report's deltas are taken against these.
     */
    private static long prevPushes;
    private static long prevCacheHits;
    private static long prevCacheMisses;
    private static long prevRedundant;
    private static long prevBarriersIssued;
    private static long prevBarriersCoalesced;
    private static long prevUnrolledDraws;

    private Metrics() {
    }

    /** Call once per rendered frame. */
    public static void frame() {
        if (!Belderel.config().metrics && !Belderel.isEmulating()) {
            return;
        }
        frames++;
        long now = System.nanoTime();
        // The first gated call only starts the window, since no elapsed span exists yet.
        if (lastReport == 0) {
            lastReport = now;
            return;
        }
        if (now - lastReport >= INTERVAL_NS) {
            report(now - lastReport);
            lastReport = now;
            // Resetting here makes fps and per() divide by this window's frames alone.
            frames = 0;
        }
    }

    private static void report(long spanNs) {
        if (frames == 0) {
            return;
        }
        double seconds = spanNs / 1e9;
        long pushes = PushDescriptorEmulation.pushCount();
        long cacheHits = PushDescriptorEmulation.cacheHits();
        long cacheMisses = PushDescriptorEmulation.cacheMisses();
        long redundant = PushDescriptorEmulation.redundantBindsSkipped();
        long issued = BarrierCoalescer.issuedCount();
        long coalesced = BarrierCoalescer.coalescedCount();
        long unrolled = MultiDrawEmulation.unrolledDrawCount();

        long dPush = pushes - prevPushes;
        long dHit = cacheHits - prevCacheHits;
        long dMiss = cacheMisses - prevCacheMisses;
        long dRedundant = redundant - prevRedundant;
        long dIssued = issued - prevBarriersIssued;
        long dCoalesced = coalesced - prevBarriersCoalesced;
        long dUnrolled = unrolled - prevUnrolledDraws;

        // For example, 90 hits and 10 misses give 90%; a window with neither reports 0 instead of
        // dividing by zero.
        double hitPct = dHit + dMiss > 0 ? 100.0 * dHit / (dHit + dMiss) : 0;
        double barrierPct = dIssued + dCoalesced > 0 ? 100.0 * dCoalesced / (dIssued + dCoalesced) : 0;

        Belderel.LOGGER.info(
                "[Belderel] {} fps | desc {}/frame ({}% cached, {} binds skipped) | barrier {}/frame ({}% coalesced) | unrolled {}/frame | rp={} fb={}",
                String.format("%.1f", frames / seconds),
                per(dPush), String.format("%.0f", hitPct), per(dRedundant),
                per(dIssued), String.format("%.0f", barrierPct),
                per(dUnrolled),
                DynamicRenderingEmulation.renderPassCount(), DynamicRenderingEmulation.framebufferCount());

        Belderel.LOGGER.info("[Belderel] {}", FrameProfiler.summary());

        // The snapshot is taken after logging so the deltas above used the previous window's
        // values.
        prevPushes = pushes;
        prevCacheHits = cacheHits;
        prevCacheMisses = cacheMisses;
        prevRedundant = redundant;
        prevBarriersIssued = issued;
        prevBarriersCoalesced = coalesced;
        prevUnrolledDraws = unrolled;
    }

    /**
     * Integer division truncates: 250 pushes over 100 frames prints 2.
     */
    private static String per(long delta) {
        return frames == 0 ? "0" : String.valueOf(delta / frames);
    }
}
