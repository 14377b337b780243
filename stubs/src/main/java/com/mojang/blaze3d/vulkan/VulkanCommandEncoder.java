/*
 * Records into a command buffer that is begun lazily from one of two pools, chosen by whether the
 * submit count is even or odd. Submit ends that buffer, signals the timeline semaphore with the
 * new submit count, and then blocks until the submit two back has finished before rotating a
 * two-slot destruction queue, so objects handed to destroyLater are freed at the end of the
 * following submit. Completion callbacks from texture-to-buffer copies are held until
 * awaitSubmitCompletion sees their submit done. Timestamp queries come in pairs per frame slot,
 * and the last query of the pool is kept for getTimestampNow, which submits and waits. Images are
 * always addressed in the GENERAL layout, and most write, copy and clear methods end with a global
 * memory barrier.
 */
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkBufferCopy;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkClearDepthStencilValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferSubmitInfo;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkImageCopy;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkMemoryBarrier2;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreSubmitInfo;
import org.lwjgl.vulkan.VkSemaphoreTypeCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreWaitInfo;
import org.lwjgl.vulkan.VkSubmitInfo2;
import org.lwjgl.vulkan.VkViewport;

/**
 * Stand-in for Minecraft's Vulkan command encoder (not part of the mod). Commands go into the command buffer
 * of the current pool; submit {@code n} (from 0) signals value {@code n + 1} of a timeline semaphore, and before the next
 * submit reuses a pool slot it waits for the submit that last used it. Every write, copy and clear ends with
 * {@link #memoryBarrier}; textures stay in the GENERAL layout.
 */
public class VulkanCommandEncoder {
    /** Queries per frame slot; the last query of the pool is {@link #getTimestampNow}'s. */
    private static final int FRAME_QUERIES = 2;
    private static final int QUERY_COUNT = 16;

    private final VulkanDevice device;
    private final VulkanCommandPool[] commandPools;
    private final DestructionQueue destroyQueue;
    private long currentSubmitIndex;
    private long completedSubmitIndex = -1;
    private final long timeline;
    private final long queryPool;
    /** Callbacks waiting for their submit to complete. */
    private final List<Pending> pending = new ArrayList<>();
    private VkCommandBuffer recording;

    private record Pending(long submit, Runnable done) {
    }

    public VulkanCommandEncoder(VulkanDevice device) {
        this.device = device;
        this.commandPools = new VulkanCommandPool[] {
                new VulkanCommandPool(device, device.graphicsQueue()), new VulkanCommandPool(device, device.graphicsQueue())};
        this.destroyQueue = new DestructionQueue(2, o -> ((Destroyable) o).destroy());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            VkSemaphoreTypeCreateInfo type = VkSemaphoreTypeCreateInfo.calloc(stack).sType$Default()
                    .semaphoreType(VK12.VK_SEMAPHORE_TYPE_TIMELINE);
            VulkanBackend.check(vkCreateSemaphore(device.vkDevice(),
                    VkSemaphoreCreateInfo.calloc(stack).sType$Default().pNext(type), null, handle), "vkCreateSemaphore");
            timeline = handle.get(0);
            VulkanBackend.check(vkCreateQueryPool(device.vkDevice(), VkQueryPoolCreateInfo.calloc(stack).sType$Default()
                    .queryType(VK_QUERY_TYPE_TIMESTAMP).queryCount(QUERY_COUNT), null, handle), "vkCreateQueryPool");
            queryPool = handle.get(0);
        }
    }

    public VulkanCommandPool currentCommandPool() {
        return commandPools[(int) (currentSubmitIndex % 2)];
    }

    /** The command buffer being recorded for the current submit. */
    public VkCommandBuffer commandBuffer() {
        if (recording == null) {
            recording = currentCommandPool().begin();
        }
        return recording;
    }

    /** Queues an object for destruction once the GPU can no longer be using it. */
    public void destroyLater(Destroyable object) {
        destroyQueue.add(object);
    }

    public void writeToBuffer(GpuBuffer buffer, ByteBuffer data, long offset) {
        vkCmdUpdateBuffer(commandBuffer(), vk(buffer), offset, data);
        barrier();
    }

    public void copyToBuffer(GpuBuffer source, GpuBuffer target, long size) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdCopyBuffer(commandBuffer(), vk(source), vk(target), VkBufferCopy.calloc(1, stack).size(size));
        }
        barrier();
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer pixels) {
        VulkanGpuBuffer.Direct staging = new VulkanGpuBuffer.Direct(device, VK_BUFFER_USAGE_TRANSFER_SRC_BIT, pixels.remaining(), true);
        staging.map().put(pixels.duplicate());
        copyBufferToTexture(staging, texture);
        destroyLater(staging);
    }

    public void copyBufferToTexture(GpuBuffer source, GpuTexture target) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdCopyBufferToImage(commandBuffer(), vk(source), vk(target), VK_IMAGE_LAYOUT_GENERAL,
                    region(stack, target, 0, 0, 0, target.getWidth(0), target.getHeight(0)));
        }
        barrier();
    }

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer target, long offset, Runnable done, int mipLevel) {
        copyTextureToBuffer(source, target, offset, done, mipLevel, 0, 0, source.getWidth(mipLevel), source.getHeight(mipLevel));
    }

    /** Copies a region of the texture; {@code done} runs once the submit holding the copy has completed. */
    public void copyTextureToBuffer(GpuTexture source, GpuBuffer target, long offset, Runnable done,
                                    int mipLevel, int x, int y, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferImageCopy.Buffer region = region(stack, source, mipLevel, x, y, width, height);
            region.bufferOffset(offset);
            vkCmdCopyImageToBuffer(commandBuffer(), vk(source), VK_IMAGE_LAYOUT_GENERAL, vk(target), region);
        }
        barrier();
        pending.add(new Pending(currentSubmitIndex, done));
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture target) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageCopy.Buffer copy = VkImageCopy.calloc(1, stack);
            copy.srcSubresource().set(((VulkanGpuTexture) source).aspect(), 0, 0, 1);
            copy.dstSubresource().set(((VulkanGpuTexture) target).aspect(), 0, 0, 1);
            copy.extent().set(source.getWidth(0), source.getHeight(0), 1);
            vkCmdCopyImage(commandBuffer(), vk(source), VK_IMAGE_LAYOUT_GENERAL, vk(target), VK_IMAGE_LAYOUT_GENERAL, copy);
        }
        barrier();
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        clearColorTextureUnsynced(texture, color);
        barrier();
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        clearDepthTextureUnsynced(texture, depth);
        barrier();
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
        clearColorTextureUnsynced(color, clearColor);
        clearDepthTextureUnsynced(depth, clearDepth);
        barrier();
    }

    /** Clears a region: a buffer filled with the clear value is copied into it. */
    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth,
                                           int x, int y, int width, int height) {
        int rgba = (int) (clearColor.x() * 255 + 0.5f) | (int) (clearColor.y() * 255 + 0.5f) << 8
                | (int) (clearColor.z() * 255 + 0.5f) << 16 | (int) (clearColor.w() * 255 + 0.5f) << 24;
        fillRegion(color, rgba, x, y, width, height);
        fillRegion(depth, Float.floatToIntBits((float) clearDepth), x, y, width, height);
        barrier();
    }

    private void fillRegion(GpuTexture texture, int value, int x, int y, int width, int height) {
        VulkanGpuBuffer.Direct fill = new VulkanGpuBuffer.Direct(device,
                VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT, 4L * width * height, false);
        vkCmdFillBuffer(commandBuffer(), fill.vkBuffer(), 0, VK_WHOLE_SIZE, value);
        barrier();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdCopyBufferToImage(commandBuffer(), fill.vkBuffer(), vk(texture), VK_IMAGE_LAYOUT_GENERAL,
                    region(stack, texture, 0, x, y, width, height));
        }
        destroyLater(fill);
    }

    public void clearColorTextureUnsynced(GpuTexture texture, Vector4fc color) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkClearColorValue value = VkClearColorValue.calloc(stack);
            value.float32(0, color.x()).float32(1, color.y()).float32(2, color.z()).float32(3, color.w());
            vkCmdClearColorImage(commandBuffer(), vk(texture), VK_IMAGE_LAYOUT_GENERAL, value, range(stack, texture));
        }
    }

    public void clearDepthTextureUnsynced(GpuTexture texture, double depth) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkCmdClearDepthStencilImage(commandBuffer(), vk(texture), VK_IMAGE_LAYOUT_GENERAL,
                    VkClearDepthStencilValue.calloc(stack).depth((float) depth), range(stack, texture));
        }
    }

    /** Begins rendering to the descriptor's attachments; closing the pass ends it. */
    public VulkanRenderPass createRenderPass(RenderPassDescriptor descriptor) {
        VkCommandBuffer cmd = commandBuffer();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colors = descriptor.colorAttachments();
            VkRenderingAttachmentInfo.Buffer colorInfos = VkRenderingAttachmentInfo.calloc(colors.size(), stack);
            for (int i = 0; i < colors.size(); i++) {
                VkRenderingAttachmentInfo color = colorInfos.get(i);
                attachment(color, colors.get(i).textureView(), colors.get(i).clearValue().isPresent());
                colors.get(i).clearValue().ifPresent(c -> color.clearValue().color()
                        .float32(0, c.x()).float32(1, c.y()).float32(2, c.z()).float32(3, c.w()));
            }
            GpuTextureView first = colors.isEmpty() ? descriptor.depthAttachment().textureView() : colors.get(0).textureView();
            int width = first.getWidth(0);
            int height = first.getHeight(0);
            VkRenderingInfo info = VkRenderingInfo.calloc(stack).sType$Default().layerCount(1).pColorAttachments(colorInfos);
            info.renderArea().extent().set(width, height);
            if (descriptor.depthAttachment() != null) {
                VkRenderingAttachmentInfo depth = VkRenderingAttachmentInfo.calloc(stack);
                attachment(depth, descriptor.depthAttachment().textureView(), descriptor.depthAttachment().clearValue().isPresent());
                descriptor.depthAttachment().clearValue().ifPresent(d -> depth.clearValue().depthStencil().depth(d.floatValue()));
                info.pDepthAttachment(depth);
            }
            KHRDynamicRendering.vkCmdBeginRenderingKHR(cmd, info);
            vkCmdSetViewport(cmd, 0, VkViewport.calloc(1, stack).width(width).height(height).maxDepth(1f));
            VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
            scissor.extent().set(width, height);
            vkCmdSetScissor(cmd, 0, scissor);
        }
        return new VulkanRenderPass(this, cmd);
    }

    private static void attachment(VkRenderingAttachmentInfo info, GpuTextureView view, boolean clear) {
        info.sType$Default().imageView(((VulkanGpuTextureView) view).vkImageView()).imageLayout(VK_IMAGE_LAYOUT_GENERAL)
                .loadOp(clear ? VK_ATTACHMENT_LOAD_OP_CLEAR : VK_ATTACHMENT_LOAD_OP_LOAD).storeOp(VK_ATTACHMENT_STORE_OP_STORE);
    }

    /** Ends the render pass begun by {@link #createRenderPass}. */
    public void submitRenderPass() {
        KHRDynamicRendering.vkCmdEndRenderingKHR(commandBuffer());
        barrier();
    }

    /** Records arbitrary commands into the current command buffer. */
    public void execute(Consumer<VkCommandBuffer> commands) {
        commands.accept(commandBuffer());
    }

    /** Resets the frame's queries and writes its first timestamp. */
    public void writeTimestamp() {
        VK12.vkResetQueryPool(device.vkDevice(), queryPool, frameQuery(), FRAME_QUERIES);
        KHRSynchronization2.vkCmdWriteTimestamp2KHR(commandBuffer(), VK13.VK_PIPELINE_STAGE_2_TOP_OF_PIPE_BIT, queryPool, frameQuery());
    }

    /** Submits a timestamp write and returns the GPU clock it read, in ticks. */
    public long getTimestampNow() {
        int query = QUERY_COUNT - 1;
        VkCommandBuffer cmd = commandBuffer();
        vkCmdResetQueryPool(cmd, queryPool, query, 1);
        KHRSynchronization2.vkCmdWriteTimestamp2KHR(cmd, VK13.VK_PIPELINE_STAGE_2_BOTTOM_OF_PIPE_BIT, queryPool, query);
        submit();
        awaitSubmitCompletion(currentSubmitIndex - 1, Long.MAX_VALUE);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer result = stack.mallocLong(1);
            vkGetQueryPoolResults(device.vkDevice(), queryPool, query, 1, result, 8,
                    VK_QUERY_RESULT_64_BIT | VK_QUERY_RESULT_WAIT_BIT);
            return result.get(0);
        }
    }

    long queryPool() {
        return queryPool;
    }

    /** First query of the current frame's slot; a slot is reused only after its submit has completed. */
    int frameQuery() {
        return (int) (currentSubmitIndex % ((QUERY_COUNT - 1) / FRAME_QUERIES)) * FRAME_QUERIES;
    }

    public void submit() {
        VkCommandBuffer cmd = commandBuffer();
        vkEndCommandBuffer(cmd);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSubmitInfo2.Buffer info = VkSubmitInfo2.calloc(1, stack).sType$Default()
                    .pCommandBufferInfos(VkCommandBufferSubmitInfo.calloc(1, stack).sType$Default().commandBuffer(cmd))
                    .pSignalSemaphoreInfos(VkSemaphoreSubmitInfo.calloc(1, stack).sType$Default().semaphore(timeline)
                            .value(currentSubmitIndex + 1).stageMask(VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT));
            VulkanBackend.check(KHRSynchronization2.vkQueueSubmit2KHR(device.graphicsQueue().vkQueue(), info, VK_NULL_HANDLE),
                    "vkQueueSubmit2KHR");
        }
        recording = null;
        currentSubmitIndex++;
        // The next submit's pool slot was last used two submits ago.
        awaitSubmitCompletion(currentSubmitIndex - 2, Long.MAX_VALUE);
        destroyQueue.rotate();
    }

    /** Waits until submit {@code index} has completed; false on a timeout. */
    public boolean awaitSubmitCompletion(long index, long timeoutNs) {
        if (index > completedSubmitIndex) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkSemaphoreWaitInfo info = VkSemaphoreWaitInfo.calloc(stack).sType$Default().semaphoreCount(1)
                        .pSemaphores(stack.longs(timeline)).pValues(stack.longs(index + 1));
                if (VK12.vkWaitSemaphores(device.vkDevice(), info, timeoutNs) != VK_SUCCESS) {
                    return false;
                }
            }
            completedSubmitIndex = index;
        }
        List<Pending> completed = pending.stream().filter(p -> p.submit() <= completedSubmitIndex).toList();
        pending.removeAll(completed);
        completed.forEach(p -> p.done().run());
        return true;
    }

    private void barrier() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            memoryBarrier(commandBuffer(), stack);
        }
    }

    /** Makes all earlier writes visible to all later commands. */
    public static void memoryBarrier(VkCommandBuffer commandBuffer, MemoryStack stack) {
        VkMemoryBarrier2.Buffer barrier = VkMemoryBarrier2.calloc(1, stack).sType$Default()
                .srcStageMask(VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT).srcAccessMask(VK13.VK_ACCESS_2_MEMORY_WRITE_BIT)
                .dstStageMask(VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT)
                .dstAccessMask(VK13.VK_ACCESS_2_MEMORY_READ_BIT | VK13.VK_ACCESS_2_MEMORY_WRITE_BIT);
        KHRSynchronization2.vkCmdPipelineBarrier2KHR(commandBuffer, VkDependencyInfo.calloc(stack).sType$Default().pMemoryBarriers(barrier));
    }

    private static VkBufferImageCopy.Buffer region(MemoryStack stack, GpuTexture texture, int mipLevel,
                                                   int x, int y, int width, int height) {
        VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
        region.imageSubresource().set(((VulkanGpuTexture) texture).aspect(), mipLevel, 0, 1);
        region.imageOffset().set(x, y, 0);
        region.imageExtent().set(width, height, 1);
        return region;
    }

    private static VkImageSubresourceRange range(MemoryStack stack, GpuTexture texture) {
        return VkImageSubresourceRange.calloc(stack).set(((VulkanGpuTexture) texture).aspect(), 0, 1, 0, 1);
    }

    private static long vk(GpuBuffer buffer) {
        return ((VulkanGpuBuffer) buffer).vkBuffer();
    }

    private static long vk(GpuTexture texture) {
        return ((VulkanGpuTexture) texture).vkImage();
    }

    /** Waits for the GPU and destroys the encoder's objects. */
    public void destroy() {
        vkDeviceWaitIdle(device.vkDevice());
        destroyQueue.destroyAll();
        commandPools[0].destroy();
        commandPools[1].destroy();
        vkDestroyQueryPool(device.vkDevice(), queryPool, null);
        vkDestroySemaphore(device.vkDevice(), timeline, null);
    }
}
