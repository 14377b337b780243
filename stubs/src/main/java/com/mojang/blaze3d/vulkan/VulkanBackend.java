/*
 * Creates a Vulkan 1.3 instance and walks the physical devices in enumeration order, building a
 * device on the first one that reports API 1.2 or later, every listed extension and every
 * VulkanFeature. That device gets exactly those extensions and features, plus one queue at
 * priority 1 from the first family with the graphics bit. When no device qualifies, the instance
 * is destroyed and an IllegalStateException is thrown. Calls wrapped in check also throw on any
 * result other than VK_SUCCESS.
 */
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

/**
 * Stand-in for Minecraft's Vulkan start-up (not part of the mod): a Vulkan 1.3 instance, the first physical
 * device that passes the feature-query gate and the suitability check, and a device with exactly the
 * extensions and features it is handed.
 */
public final class VulkanBackend {
    /** What Minecraft 26.2 requires of the device. */
    static final List<String> REQUIRED_EXTENSIONS = List.of("VK_KHR_swapchain", "VK_KHR_dynamic_rendering",
            "VK_KHR_push_descriptor", "VK_KHR_synchronization2", "VK_EXT_multi_draw", "VK_EXT_vertex_attribute_divisor");
    static final Set<VulkanFeature> REQUIRED_FEATURES = EnumSet.allOf(VulkanFeature.class);
    private static final int VK12_API = VK_MAKE_API_VERSION(0, 1, 2, 0);

    private VulkanBackend() {
    }

    /** Creates the game's device; throws when no physical device is suitable. */
    public static VulkanDevice createDevice() {
        VkInstance instance = createInstance();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.mallocInt(1);
            vkEnumeratePhysicalDevices(instance, count, null);
            PointerBuffer handles = stack.mallocPointer(count.get(0));
            vkEnumeratePhysicalDevices(instance, count, handles);
            for (int i = 0; i < handles.capacity(); i++) {
                VkPhysicalDevice physical = new VkPhysicalDevice(handles.get(i), instance);
                if (!deviceMeetsFeatureQueryRequirements(physical) || !isDeviceSuitable(physical)) continue;
                VkDevice device = createDevice(REQUIRED_EXTENSIONS, new VulkanPhysicalDevice(physical), REQUIRED_FEATURES);
                return new VulkanDevice(instance, device, graphicsQueueFamily(physical));
            }
        }
        vkDestroyInstance(instance, null);
        throw new IllegalStateException("No suitable Vulkan device: the game needs Vulkan 1.2 with " + REQUIRED_EXTENSIONS);
    }

    private static VkInstance createInstance() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("Minecraft")).apiVersion(VK13.VK_API_VERSION_1_3);
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkCreateInstance(info, null, handle), "vkCreateInstance");
            return new VkInstance(handle.get(0), info);
        }
    }

    /** Feature queries through VkPhysicalDeviceFeatures2 chains need a Vulkan 1.2 device. */
    static boolean deviceMeetsFeatureQueryRequirements(VkPhysicalDevice physical) {
        return apiVersion(physical) >= VK12_API;
    }

    /** All required extensions and features present (both checked, so every gap is seen), on Vulkan 1.2. */
    static boolean isDeviceSuitable(VkPhysicalDevice physical) {
        boolean extensions = new VulkanPhysicalDevice(physical).getMissingExtensions(REQUIRED_EXTENSIONS).isEmpty();
        boolean features = true;
        for (VulkanFeature feature : REQUIRED_FEATURES) {
            features &= isFeatureSupported(physical, feature);
        }
        return extensions && features && apiVersion(physical) >= VK12_API;
    }

    static boolean isFeatureSupported(VkPhysicalDevice physical, VulkanFeature feature) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceFeatures2 features = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
            feature.set(features, false, stack);
            VK11.vkGetPhysicalDeviceFeatures2(physical, features);
            return feature.get(features);
        }
    }

    static VkDevice createDevice(Collection<String> extensions, VulkanPhysicalDevice physical, Set<VulkanFeature> features) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceFeatures2 enabled = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
            for (VulkanFeature feature : features) {
                feature.set(enabled, true, stack);
            }
            PointerBuffer names = stack.mallocPointer(extensions.size());
            for (String name : extensions) names.put(stack.UTF8(name));
            names.flip();
            VkDeviceQueueCreateInfo.Buffer queue = VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                    .queueFamilyIndex(graphicsQueueFamily(physical.vkPhysicalDevice()))
                    .pQueuePriorities(stack.floats(1f));
            VkDeviceCreateInfo info = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pNext(enabled).pQueueCreateInfos(queue).ppEnabledExtensionNames(names);
            PointerBuffer handle = stack.mallocPointer(1);
            check(vkCreateDevice(physical.vkPhysicalDevice(), info, null, handle), "vkCreateDevice");
            return new VkDevice(handle.get(0), physical.vkPhysicalDevice(), info);
        }
    }

    private static int apiVersion(VkPhysicalDevice physical) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.malloc(stack);
            vkGetPhysicalDeviceProperties(physical, properties);
            return properties.apiVersion();
        }
    }

    private static int graphicsQueueFamily(VkPhysicalDevice physical) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.mallocInt(1);
            vkGetPhysicalDeviceQueueFamilyProperties(physical, count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(physical, count, families);
            for (int i = 0; i < families.capacity(); i++) {
                if ((families.get(i).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) return i;
            }
            throw new IllegalStateException("No graphics queue");
        }
    }

    static void check(int result, String call) {
        if (result != VK_SUCCESS) throw new IllegalStateException(call + " failed: " + result);
    }
}
