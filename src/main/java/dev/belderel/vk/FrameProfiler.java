package dev.belderel.vk;

import dev.belderel.Belderel;

/**
 * Slow-frame attribution.
 *
 * <p>Per frame it accumulates, in {@link System#nanoTime}:
 * <ul>
 *     <li><b>emulation</b>: time spent in Belderel's emulation layers such as
 *         {@link MultiDrawEmulation} (the per-frame overhead Belderel adds),</li>
 *     <li><b>gpuWait</b>: time blocked waiting on the GPU,</li>
 *     <li><b>acquire</b>: time blocked acquiring the next swapchain image.</li>
 * </ul>
 * Whatever remains of the frame time is reported as "other".
 *
 * <p>Logging when enabled is per slow frame (capped at {@code MAX_REPORTS} lines) plus a
 * whole-run summary requested by {@link Metrics}.
 */
public final class FrameProfiler {
    /** A frame is "slow" below roughly 30 FPS pace. */
    private static final long SLOW_FRAME_NS = 33_000_000L;
    /**
     * Only the first 40 slow frames are logged; later ones are still counted in slowFrames and in
     * the summary.
     */
    private static final int MAX_REPORTS = 40;

    /**
     * Zero means no frame is open. endFrame ignores a frame whose beginFrame did not run while
     * enabled.
     */
    private static long frameStart;
    /**
     * Per-frame buckets in nanoseconds, reset by beginFrame and added to the run totals by
     * endFrame.
     */
    private static long emulationNs;
    private static long gpuWaitNs;
    private static long acquireNs;

    /**
     * Run totals: every frame, slow or not, adds to the sums, so the summary averages cover all
     * frames.
     */
    private static int reports;
    private static long slowFrames;
    private static long totalFrames;
    private static long sumEmulation;
    private static long sumGpuWait;
    private static long sumAcquire;
    private static long sumFrame;

    private FrameProfiler() {
    }

    public static boolean enabled() {
        return Belderel.config().profileFrames || Belderel.isEmulating();
    }

    public static void beginFrame() {
        if (!enabled()) {
            return;
        }
        frameStart = System.nanoTime();
        emulationNs = 0;
        gpuWaitNs = 0;
        acquireNs = 0;
    }

    /**
     * tEnter is a System.nanoTime reading the caller took on entry. The elapsed time since then is
     * charged to the current frame.
     */
    public static void addEmulation(long tEnter) {
        if (enabled()) {
            emulationNs += System.nanoTime() - tEnter;
        }
    }

    public static void addGpuWait(long tEnter) {
        if (enabled()) {
            gpuWaitNs += System.nanoTime() - tEnter;
        }
    }

    public static void addAcquire(long tEnter) {
        if (enabled()) {
            acquireNs += System.nanoTime() - tEnter;
        }
    }

    public static void endFrame() {
        if (!enabled() || frameStart == 0) {
            return;
        }
        long frame = System.nanoTime() - frameStart;
        // Cleared at once so a second endFrame without a new beginFrame is ignored rather than
        // counted twice.
        frameStart = 0;
        totalFrames++;
        sumFrame += frame;
        sumEmulation += emulationNs;
        sumGpuWait += gpuWaitNs;
        sumAcquire += acquireNs;
        StutterLog.noteFrame(frame, emulationNs, gpuWaitNs, acquireNs);

        // 33 ms is just under the 33.3 ms frame budget at 30 FPS, so a frame at exactly 30 FPS
        // counts as slow.
        if (frame >= SLOW_FRAME_NS) {
            slowFrames++;
            if (reports < MAX_REPORTS) {
                reports++;
                // Clamped at zero because the three buckets can add up to more than the measured
                // frame, for example a wait that began before beginFrame.
                long other = frame - emulationNs - gpuWaitNs - acquireNs;
                if (other < 0) {
                    other = 0;
                }
                Belderel.LOGGER.info(
                        "[Belderel] SLOW FRAME {}ms = emulation {}ms + gpuWait {}ms + acquire {}ms + other {}ms",
                        ms(frame), ms(emulationNs), ms(gpuWaitNs), ms(acquireNs), ms(other));
                // Printed once, right after the 40th report line.
                if (reports == MAX_REPORTS) {
                    Belderel.LOGGER.info(
                            "[Belderel] (further slow frames counted but not logged)");
                }
            }
        }
    }

    /** One-line whole-run summary for {@link Metrics}. */
    public static String summary(){
        // Also reports "disabled" before any frame has ended, which avoids dividing by zero
        // totalFrames.
        if (!enabled() || totalFrames == 0) {
            return "frame profile: disabled";
        }
        return String.format(
                "frame profile: %d frames, %d slow (%.1f%%) | avg %.1fms = emu %.2fms + gpuWait %.2fms + acquire %.2fms + other %.2fms",
                totalFrames, slowFrames, 100.0 * slowFrames / totalFrames,
                sumFrame / 1e6 / totalFrames, sumEmulation / 1e6 / totalFrames,
                sumGpuWait / 1e6 / totalFrames, sumAcquire / 1e6 / totalFrames,
                Math.max(0, sumFrame - sumEmulation - sumGpuWait - sumAcquire) / 1e6 / totalFrames);
    }

    private static String ms(long ns) {
        return String.format("%.1f", ns / 1e6);
    }
}
