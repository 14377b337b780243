/*
 * Stand-in for an old GPU (not part of the mod): a Vulkan layer that makes the driver below it look like a
 * Vulkan 1.1 driver. It hides VK_KHR_push_descriptor, VK_KHR_dynamic_rendering and VK_KHR_synchronization2
 * from the device extension list, reports apiVersion 1.1 and reports multiDrawIndirect as unsupported.
 * Enabled per process: VK_ADD_LAYER_PATH=<dir of old_driver_layer.json> VK_INSTANCE_LAYERS=VK_LAYER_STANDIN_old_driver
 */
#include <stdlib.h>
#include <string.h>
#include <vulkan/vk_layer.h>

#define LAYER_NAME "VK_LAYER_STANDIN_old_driver"

static const char *const HIDDEN[] = {
    "VK_KHR_push_descriptor", "VK_KHR_dynamic_rendering", "VK_KHR_synchronization2",
};

static PFN_vkGetInstanceProcAddr next_gipa;
static PFN_vkEnumerateDeviceExtensionProperties next_enumerate_extensions;
static PFN_vkGetPhysicalDeviceProperties next_properties;
static PFN_vkGetPhysicalDeviceFeatures next_features;
static PFN_vkGetPhysicalDeviceFeatures2 next_features2;

static int hidden(const char *name) {
    for (size_t i = 0; i < sizeof(HIDDEN) / sizeof(HIDDEN[0]); i++) {
        if (strcmp(name, HIDDEN[i]) == 0) return 1;
    }
    return 0;
}

static uint32_t as_1_1(uint32_t api) {
    return VK_MAKE_API_VERSION(0, 1, 1, VK_API_VERSION_PATCH(api));
}

static VKAPI_ATTR VkResult VKAPI_CALL layer_CreateInstance(const VkInstanceCreateInfo *info,
        const VkAllocationCallbacks *allocator, VkInstance *instance) {
    VkLayerInstanceCreateInfo *chain = (VkLayerInstanceCreateInfo *) info->pNext;
    while (chain && !(chain->sType == VK_STRUCTURE_TYPE_LOADER_INSTANCE_CREATE_INFO
                      && chain->function == VK_LAYER_LINK_INFO)) {
        chain = (VkLayerInstanceCreateInfo *) chain->pNext;
    }
    if (!chain) return VK_ERROR_INITIALIZATION_FAILED;
    PFN_vkGetInstanceProcAddr gipa = chain->u.pLayerInfo->pfnNextGetInstanceProcAddr;
    chain->u.pLayerInfo = chain->u.pLayerInfo->pNext;
    PFN_vkCreateInstance create = (PFN_vkCreateInstance) gipa(VK_NULL_HANDLE, "vkCreateInstance");
    VkResult r = create(info, allocator, instance);
    if (r != VK_SUCCESS) return r;
    next_gipa = gipa;
    next_enumerate_extensions = (PFN_vkEnumerateDeviceExtensionProperties) gipa(*instance, "vkEnumerateDeviceExtensionProperties");
    next_properties = (PFN_vkGetPhysicalDeviceProperties) gipa(*instance, "vkGetPhysicalDeviceProperties");
    next_features = (PFN_vkGetPhysicalDeviceFeatures) gipa(*instance, "vkGetPhysicalDeviceFeatures");
    next_features2 = (PFN_vkGetPhysicalDeviceFeatures2) gipa(*instance, "vkGetPhysicalDeviceFeatures2");
    return VK_SUCCESS;
}

static VKAPI_ATTR VkResult VKAPI_CALL layer_EnumerateDeviceExtensionProperties(VkPhysicalDevice gpu,
        const char *layer, uint32_t *count, VkExtensionProperties *out) {
    if (layer && strcmp(layer, LAYER_NAME) == 0) {
        *count = 0;
        return VK_SUCCESS;
    }
    uint32_t n = 0;
    VkResult r = next_enumerate_extensions(gpu, layer, &n, NULL);
    if (r != VK_SUCCESS) return r;
    VkExtensionProperties *all = calloc(n ? n : 1, sizeof(VkExtensionProperties));
    r = next_enumerate_extensions(gpu, layer, &n, all);
    uint32_t kept = 0;
    for (uint32_t i = 0; i < n; i++) {
        if (!hidden(all[i].extensionName)) all[kept++] = all[i];
    }
    if (!out) {
        *count = kept;
    } else {
        uint32_t copy = kept < *count ? kept : *count;
        memcpy(out, all, copy * sizeof(VkExtensionProperties));
        if (copy < kept) r = VK_INCOMPLETE;
        *count = copy;
    }
    free(all);
    return r;
}

static VKAPI_ATTR void VKAPI_CALL layer_GetPhysicalDeviceProperties(VkPhysicalDevice gpu, VkPhysicalDeviceProperties *p) {
    next_properties(gpu, p);
    p->apiVersion = as_1_1(p->apiVersion);
}

static VKAPI_ATTR void VKAPI_CALL layer_GetPhysicalDeviceFeatures(VkPhysicalDevice gpu, VkPhysicalDeviceFeatures *f) {
    next_features(gpu, f);
    f->multiDrawIndirect = VK_FALSE;
}

static VKAPI_ATTR void VKAPI_CALL layer_GetPhysicalDeviceFeatures2(VkPhysicalDevice gpu, VkPhysicalDeviceFeatures2 *f) {
    next_features2(gpu, f);
    f->features.multiDrawIndirect = VK_FALSE;
}

__attribute__((visibility("default")))
VKAPI_ATTR PFN_vkVoidFunction VKAPI_CALL vkGetInstanceProcAddr(VkInstance instance, const char *name) {
#define HOOK(fn) if (strcmp(name, "vk" #fn) == 0) return (PFN_vkVoidFunction) layer_##fn
    if (strcmp(name, "vkGetInstanceProcAddr") == 0) return (PFN_vkVoidFunction) vkGetInstanceProcAddr;
    HOOK(CreateInstance);
    HOOK(EnumerateDeviceExtensionProperties);
    HOOK(GetPhysicalDeviceProperties);
    HOOK(GetPhysicalDeviceFeatures);
    HOOK(GetPhysicalDeviceFeatures2);
#undef HOOK
    return next_gipa ? next_gipa(instance, name) : NULL;
}
