package dev.belderel.vk;

/**
 * Loads and initializes the performance-relevant Belderel classes ahead of time.
 * Every touch is exception-tolerant.
 */
public final class BelderelWarmup {

    private BelderelWarmup() {}

    /**
     * Load + class-initialize the hot Belderel classes.
     */
    public static void warm() {
        final String[] classes = {
            "dev.belderel.Belderel",
            "dev.belderel.vk.Emulation",
            "dev.belderel.vk.NativeCaps",
            "dev.belderel.vk.BarrierCoalescer",
            "dev.belderel.vk.Core12Emulation",
            "dev.belderel.vk.MultiDrawEmulation",
            "dev.belderel.vk.PresentBarrierNarrowing",
            "dev.belderel.vk.PipelineCache",
            "dev.belderel.vk.PipelineDepth",
            "dev.belderel.vk.PushDescriptorEmulation",
            "dev.belderel.vk.DescriptorPoolManager",
            "dev.belderel.vk.DescriptorCache",
            "dev.belderel.vk.SubmitEmulation",
            "dev.belderel.vk.Sync2Emulation",
            "dev.belderel.vk.DynamicRenderingEmulation",
            "dev.belderel.vk.VulkanProbe",
            "dev.belderel.vk.FrameProfiler",
            "dev.belderel.vk.Metrics",
            "dev.belderel.vk.Trace",
            "dev.belderel.enhanced.TerrainRebuildEnhancement"
        };
        // Classes load in listed order, and a failure in one does not stop the rest.
        for (String name : classes) {
            // Throwable is caught because a failed static initializer or missing class surfaces as
            // an Error, not an Exception.
            try {
                // forName with one argument runs static initializers, so their cost is paid here
                // rather than on first use.
                Class.forName(name);
            } catch (Throwable t) {
                /* best-effort: a class that fails to load is skipped. */
            }
        }
    }
}
