package dev.belderel.vk;

import dev.belderel.Belderel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registry of Belderel's emulation layer: records which device extensions and features Belderel
 * emulates because the driver lacks them, whether the boot gate was opened, and whether a
 * requirement was found that cannot be emulated.
 */
public final class Emulation {

    /**
     * Insertion-ordered, so describe() lists names in the order they were marked.
     */
    private static final Set<String> emulatedExtensions = new LinkedHashSet<>();
    private static final Set<String> emulatedFeatures = new LinkedHashSet<>();

    /** The boot-time emulation-mode decision. */
    private static boolean gateOpened;

    /** One-shot latch set when a renderer requirement cannot be emulated; never cleared. */
    private static volatile boolean unemulatableGap;

    private Emulation() {}

    /** Record that Belderel emulates a device extension (the driver omits it). */
    public static void markExtension(String name) { emulatedExtensions.add(name); }

    /**
     * Record that a renderer requirement cannot be emulated on the current driver. There is
     * intentionally no way to clear this.
     */
    public static void markUnemulatable() { unemulatableGap = true; }
    /**
     * The field is volatile, so a latch set on another thread is seen here.
     */
    public static boolean hasUnemulatableGap() { return unemulatableGap; }

    /** Record that Belderel emulates a device feature (the driver omits it). */
    public static void markFeature(String name) { emulatedFeatures.add(name); }

    public static boolean isExtensionEmulated(String name) { return emulatedExtensions.contains(name); }
    public static boolean isFeatureEmulated(String name) { return emulatedFeatures.contains(name); }

    /**
     * Set.copyOf returns an unmodifiable snapshot whose iteration order is unspecified, unlike
     * describe().
     */
    public static Set<String> extensions() { return Set.copyOf(emulatedExtensions); }
    public static Set<String> features() { return Set.copyOf(emulatedFeatures); }

    /** Record whether the emulation layer opened the boot gate. */
    public static void setGateOpened(boolean opened) { gateOpened = opened; }
    /** True if the emulation layer opened the gate at boot. */
    public static boolean gateOpened() { return gateOpened; }

    /**
     * Whether an extension must be stripped from the device-create enable list before
     * {@code vkCreateDevice}: true for every emulated extension.
     */
    public static boolean mustStripFromDeviceCreate(String ext) {
        // Requesting an extension the driver lacks makes vkCreateDevice fail with
        // VK_ERROR_EXTENSION_NOT_PRESENT, so every emulated name is removed from the enable list.
        return emulatedExtensions.contains(ext);
    }

    /**
     * The promoted extensions used by {@link Core12Emulation} that the probed driver reports as
     * present. Empty when no probe result is available.
     */
    public static Set<String> substituteExtensions() {
        VulkanProbe.Result result = Belderel.probeResult();
        if (result == null) return Set.of();
        Set<String> out = new LinkedHashSet<>();
        for (String ext : new String[]{
                Core12Emulation.EXT_HOST_QUERY_RESET,
                Core12Emulation.KHR_TIMELINE_SEMAPHORE}) {
            // Boolean.TRUE.equals treats a missing or null map entry as not present.
            if (Boolean.TRUE.equals(result.extensions().get(ext))) out.add(ext);
        }
        return out;
    }

    /** One-line description for logs. */
    public static String describe() {
        if (emulatedExtensions.isEmpty() && emulatedFeatures.isEmpty()) {
            return "nothing emulated (driver supports everything required)";
        }
        return "extensions=" + emulatedExtensions + " features=" + emulatedFeatures;
    }
}
