package com.mojang.blaze3d.vulkan;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkPhysicalDevice;

/** Stand-in for Minecraft's physical device wrapper (not part of the mod): extension queries. */
public class VulkanPhysicalDevice {
    private final VkPhysicalDevice physicalDevice;

    public VulkanPhysicalDevice(VkPhysicalDevice physicalDevice) {
        this.physicalDevice = physicalDevice;
    }

    public VkPhysicalDevice vkPhysicalDevice() {
        return physicalDevice;
    }

    /** The requested extensions the device does not offer, in request order. */
    public Set<String> getMissingExtensions(Collection<String> requested) {
        Set<String> present = extensions();
        Set<String> missing = new LinkedHashSet<>();
        for (String name : requested) {
            if (!present.contains(name)) missing.add(name);
        }
        return missing;
    }

    public boolean hasDeviceExtension(String name) {
        return extensions().contains(name);
    }

    private Set<String> extensions() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.mallocInt(1);
            VK10.vkEnumerateDeviceExtensionProperties(physicalDevice, (String) null, count, null);
            VkExtensionProperties.Buffer properties = VkExtensionProperties.malloc(count.get(0), stack);
            VK10.vkEnumerateDeviceExtensionProperties(physicalDevice, (String) null, count, properties);
            Set<String> names = new HashSet<>();
            for (VkExtensionProperties p : properties) names.add(p.extensionNameString());
            return names;
        }
    }
}
