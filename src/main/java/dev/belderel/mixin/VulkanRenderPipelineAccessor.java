package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to a private field of {@link VulkanRenderPipeline}.
 */
@Mixin(VulkanRenderPipeline.class)
public interface VulkanRenderPipelineAccessor {
    /** The pipeline's {@code VkDescriptorSetLayout} handle. */
    @Accessor("descriptorSetLayout") long belderel$descriptorSetLayout();
}
