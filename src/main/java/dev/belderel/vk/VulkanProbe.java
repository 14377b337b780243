/*
 * Checks what the first Vulkan physical device offers and renders the findings as text. probe
 * creates a short-lived Vulkan 1.1 instance with no layers or extensions enabled, reads the
 * device's name, API and driver versions, its extension list and five core features, and packs
 * them into a Result; format turns a Result into a report. Every failure path, including a thrown
 * exception, still returns a Result with vulkanAvailable false and the reason in notes, and an
 * instance once created is destroyed in the finally block. The maps keep insertion order so the
 * report lists entries as they were added.
 */
package dev.belderel.vk;

import static org.lwjgl.vulkan.VK11.*;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

/**
 * One-time capability probe. Creates a Vulkan 1.1 instance, inspects the
 * first physical device, and reports which required and helpful extensions,
 * core features and legacy render-pass entry points are present.
 */
public final class VulkanProbe {

    /**
     * Checked and printed in this order; format looks each name up in the probe's map, so a name
     * added here appears in both places without other changes.
     */
    private static final String[] REQUIRED_EXTENSIONS = new String[] {
        "VK_KHR_swapchain",
        "VK_KHR_dynamic_rendering",
        "VK_KHR_push_descriptor",
        "VK_KHR_synchronization2",
        "VK_EXT_multi_draw",
        "VK_EXT_vertex_attribute_divisor",
    };

    /**
     * Neither list affects vulkanAvailable; a missing extension from either one only shows as [NO
     * ] in the report.
     */
    private static final String[] HELPFUL_EXTENSIONS = new String[] {
        "VK_KHR_create_renderpass2",
        "VK_KHR_depth_stencil_resolve",
        "VK_KHR_imageless_framebuffer",
        "VK_KHR_maintenance2",
        "VK_KHR_timeline_semaphore",
        "VK_EXT_host_query_reset",
        "VK_KHR_get_physical_device_properties2",
    };

    private VulkanProbe() {}

    /**
     * Failure results carry "-" for name and driver, 0.0.0 for the API version, and whatever map
     * entries were filled before the failure.
     */
    public record Result(
        boolean vulkanAvailable,
        String deviceName,
        String driverInfo,
        int apiMajor, int apiMinor, int apiPatch,
        Map<String, Boolean> extensions,
        Map<String, Boolean> features,
        Map<String, Boolean> legacyPath,
        List<String> notes
    ) {}

    public static Result probe() {
        List<String> notes = new ArrayList<>();
        Map<String, Boolean> extensions = new LinkedHashMap<>();
        Map<String, Boolean> features   = new LinkedHashMap<>();
        Map<String, Boolean> legacyPath = new LinkedHashMap<>();

        // Declared outside the try so the finally block can destroy it whether probe returns
        // normally, returns early or throws.
        VkInstance instance = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo appInfo = VkApplicationInfo.calloc(stack)
                .sType$Default()
                .pApplicationName(stack.UTF8("Belderel Probe"))
                .apiVersion(VK_API_VERSION_1_1);

            VkInstanceCreateInfo ci = VkInstanceCreateInfo.calloc(stack)
                .sType$Default()
                .pApplicationInfo(appInfo);

            PointerBuffer pInst = stack.mallocPointer(1);
            int rc = vkCreateInstance(ci, null, pInst);
            if (rc != VK_SUCCESS) {
                notes.add("vkCreateInstance failed: " + rc);
                return new Result(false, "-", "-", 0, 0, 0,
                    extensions, features, legacyPath, notes);
            }
            instance = new VkInstance(pInst.get(0), ci);

            // The same one-element buffer is reused below for the device and extension counts;
            // each count query overwrites it before it is read.
            IntBuffer pCount = stack.mallocInt(1);
            // The first call with a null array only fills the count; the second call fills the
            // handles.
            vkEnumeratePhysicalDevices(instance, pCount, null);
            if (pCount.get(0) == 0) {
                notes.add("No Vulkan physical devices found");
                return new Result(false, "-", "-", 0, 0, 0,
                    extensions, features, legacyPath, notes);
            }
            PointerBuffer pDevs = stack.mallocPointer(pCount.get(0));
            vkEnumeratePhysicalDevices(instance, pCount, pDevs);
            // pick the first physical device
            VkPhysicalDevice gpu = new VkPhysicalDevice(pDevs.get(0), instance);

            VkPhysicalDeviceProperties props = VkPhysicalDeviceProperties.calloc(stack);
            vkGetPhysicalDeviceProperties(gpu, props);
            String deviceName = props.deviceNameString();
            // apiVersion packs major in bits 22 and up, minor in bits 12-21 and patch in bits
            // 0-11, so 0x401000 decodes to 1.1.0.
            int api = props.apiVersion();
            int verMajor = VK_VERSION_MAJOR(api);
            int verMinor = VK_VERSION_MINOR(api);
            int verPatch = VK_VERSION_PATCH(api);
            String driverInfo = "driverVersion=" + props.driverVersion()
                + " vendorID=0x" + Integer.toHexString(props.vendorID());

            // extensions
            vkEnumerateDeviceExtensionProperties(gpu, (String) null, pCount, null);
            VkExtensionProperties.Buffer exts = VkExtensionProperties.calloc(pCount.get(0), stack);
            vkEnumerateDeviceExtensionProperties(gpu, (String) null, pCount, exts);
            List<String> have = new ArrayList<>();
            // capacity equals the count returned by the first call, since the buffer was allocated
            // at exactly that size.
            for (int i = 0; i < exts.capacity(); i++) {
                have.add(exts.get(i).extensionNameString());
            }
            // Required names go in before helpful ones, so the map's order matches the report's
            // sections.
            for (String req : REQUIRED_EXTENSIONS) {
                extensions.put(req, have.contains(req));
            }
            for (String help : HELPFUL_EXTENSIONS) {
                extensions.put(help, have.contains(help));
            }

            // features
            VkPhysicalDeviceFeatures feats = VkPhysicalDeviceFeatures.calloc(stack);
            vkGetPhysicalDeviceFeatures(gpu, feats);
            // Only these five features are recorded; format prints them in this order.
            features.put("multiDrawIndirect", feats.multiDrawIndirect());
            features.put("samplerAnisotropy", feats.samplerAnisotropy());
            features.put("fillModeNonSolid", feats.fillModeNonSolid());
            features.put("depthClamp", feats.depthClamp());
            features.put("independentBlend", feats.independentBlend());

            // The legacy code path doesn't need any extension — it's all in 1.0 core.
            legacyPath.put("vkCreateRenderPass (VK1.0 core)", true);
            legacyPath.put("vkCreateFramebuffer (VK1.0 core)", true);
            legacyPath.put("vkCmdBeginRenderPass (VK1.0 core)", true);
            legacyPath.put("vkCmdPipelineBarrier (VK1.0 core)", true);
            legacyPath.put("vkQueueSubmit (VK1.0 core)", true);
            // The only entry in this map that depends on the device; the others are fixed to true.
            legacyPath.put("VK_KHR_create_renderpass2 (nicer, optional)", have.contains("VK_KHR_create_renderpass2"));

            notes.add("Legacy render-pass path is Vulkan 1.0 core and always present.");
            notes.add("This is what dynamic rendering was built on top of in 2021.");

            return new Result(true, deviceName, driverInfo,
                verMajor, verMinor, verPatch,
                extensions, features, legacyPath, notes);

        } catch (Throwable t) {
            // Anything thrown after instance creation still ends here with a false result, and the
            // finally block then releases the instance.
            notes.add("Probe threw: " + t);
            return new Result(false, "-", "-", 0, 0, 0,
                extensions, features, legacyPath, notes);
        } finally {
            if (instance != null) {
                // Errors while destroying are swallowed so cleanup cannot replace the Result being
                // returned.
                try { vkDestroyInstance(instance, null); } catch (Throwable ignored) {}
            }
        }
    }

    public static String format(Result r) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Belderel Vulkan Probe ===\n");
        // An unavailable result prints only its notes, so partly filled maps from a failed probe
        // never appear.
        if (!r.vulkanAvailable) {
            sb.append("Vulkan NOT available\n");
            r.notes.forEach(n -> sb.append("  ! ").append(n).append('\n'));
            return sb.toString();
        }
        sb.append("Device : ").append(r.deviceName).append('\n');
        sb.append("API    : ").append(r.apiMajor).append('.')
          .append(r.apiMinor).append('.').append(r.apiPatch).append('\n');
        sb.append("Driver : ").append(r.driverInfo).append('\n');
        sb.append('\n');
        sb.append("-- Required by Minecraft 26.2 --\n");
        for (String e : REQUIRED_EXTENSIONS) {
            // A Result whose map lacks one of these names shows it as [NO ] instead of throwing.
            sb.append(r.extensions.getOrDefault(e, false) ? "  [YES] " : "  [NO ] ").append(e).append('\n');
        }
        sb.append('\n');
        sb.append("-- Helpful for emulation --\n");
        for (String e : HELPFUL_EXTENSIONS) {
            sb.append(r.extensions.getOrDefault(e, false) ? "  [YES] " : "  [NO ] ").append(e).append('\n');
        }
        sb.append('\n');
        sb.append("-- Core features --\n");
        // Features and legacy entries print in map order, while extensions follow the two arrays.
        r.features.forEach((k, v) -> sb.append(v ? "  [YES] " : "  [NO ] ").append(k).append('\n'));
        sb.append('\n');
        sb.append("-- Emulation target path --\n");
        r.legacyPath.forEach((k, v) -> sb.append(v ? "  [YES] " : "  [NO ] ").append(k).append('\n'));
        sb.append('\n');
        // Success notes close the report with a * marker; failure notes above use ! instead.
        r.notes.forEach(n -> sb.append("  * ").append(n).append('\n'));
        return sb.toString();
    }
}
