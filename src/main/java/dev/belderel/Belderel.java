package dev.belderel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import dev.belderel.vk.BelderelWarmup;
import dev.belderel.vk.Emulation;
import dev.belderel.vk.VulkanProbe;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkMemoryHeap;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Belderel's client entrypoint: reads the config, probes the Vulkan driver and logs the report, and warms
 * the hot classes. Also the decisions the emulation layer asks of the mod.
 */
public final class Belderel implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Belderel");

    /** Extensions emulated in software; VK_KHR_dynamic_rendering also needs emulateDynamicRendering. */
    private static final Set<String> EMULATED_EXTENSIONS = Set.of("VK_KHR_push_descriptor", "VK_KHR_synchronization2");
    private static final String DYNAMIC_RENDERING = "VK_KHR_dynamic_rendering";
    private static final String MULTI_DRAW_INDIRECT = "multiDrawIndirect";
    /** Entry classes of shader mods, which manage terrain buffers themselves. */
    private static final String[] SHADER_MOD_CLASSES = {"net.irisshaders.iris.api.v0.IrisApi", "net.optifine.shaders.Shaders"};

    private static volatile BelderelConfig config;
    private static volatile VulkanProbe.Result probe;
    private static final Set<String> claimed = ConcurrentHashMap.newKeySet();
    private static final Set<String> blocked = ConcurrentHashMap.newKeySet();

    @Override
    public void onInitializeClient() {
        config();
        probe = VulkanProbe.probe();
        LOGGER.info("[Belderel] Vulkan capability probe:\n{}", VulkanProbe.format(probe));
        BelderelWarmup.warm();
    }

    public static BelderelConfig config() {
        if (config == null) {
            synchronized (Belderel.class) {
                if (config == null) config = BelderelConfig.load(Path.of("config", "belderel.json"));
            }
        }
        return config;
    }

    /** The start-up probe, or null before it ran. */
    public static VulkanProbe.Result probeResult() {
        return probe;
    }

    public static boolean isEmulating() {
        return Emulation.gateOpened() || !Emulation.extensions().isEmpty() || !Emulation.features().isEmpty();
    }

    public static boolean canEmulateExtension(String name) {
        return config().enabled && (EMULATED_EXTENSIONS.contains(name)
                || DYNAMIC_RENDERING.equals(name) && config().emulateDynamicRendering);
    }

    public static boolean canEmulateFeature(String name) {
        return config().enabled && MULTI_DRAW_INDIRECT.equals(name);
    }

    /** The feature constant's name, or null when it cannot be read. */
    public static String featureName(VulkanFeature feature) {
        try {
            return feature.name();
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean allRemainingGapsAreEmulatable() {
        return !Emulation.hasUnemulatableGap();
    }

    /** True the first time a feature is claimed as supported. */
    public static boolean markFirstClaim(String name) {
        return claimed.add(name);
    }

    /** True the first time enabling a feature is blocked. */
    public static boolean markFirstBlock(String name) {
        return blocked.add(name);
    }

    /** Bytes of DEVICE_LOCAL memory heaps of the game's device; 0 before there is one. */
    public static long deviceLocalBytes() {
        VulkanDevice device = RenderSystem.getDevice();
        if (device == null) return 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceMemoryProperties memory = VkPhysicalDeviceMemoryProperties.malloc(stack);
            VK10.vkGetPhysicalDeviceMemoryProperties(device.vkDevice().getPhysicalDevice(), memory);
            long bytes = 0;
            for (int i = 0; i < memory.memoryHeapCount(); i++) {
                VkMemoryHeap heap = memory.memoryHeaps(i);
                if ((heap.flags() & VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) != 0) bytes += heap.size();
            }
            return bytes;
        }
    }

    public static boolean shouldPreallocateChunkHeaps() {
        return config().preallocateChunkHeaps;
    }

    public static int preallocateHeapCount() {
        return config().preallocateHeapCount;
    }

    public static boolean isShaderModInstalled() {
        for (String name : SHADER_MOD_CLASSES) {
            if (ClassLoader.getSystemResource(name.replace('.', '/') + ".class") != null) return true;
        }
        return false;
    }
}
