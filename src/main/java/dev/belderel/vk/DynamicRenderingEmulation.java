package dev.belderel.vk;

import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanConst;

import dev.belderel.Belderel;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRDynamicRendering;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkBaseInStructure;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkRenderingAttachmentInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.lwjgl.vulkan.VkSubpassDescription;

/**
 * Emulates {@code VK_KHR_dynamic_rendering} with classic render passes and
 * framebuffers when the extension is emulated and the device lacks its entry
 * points.
 *
 * <ul>
 *   <li>{@code vkCmdBeginRendering} / {@code vkCmdEndRendering} &rarr;
 *       {@code vkCmdBegin/EndRenderPass} with a single subpass.</li>
 *   <li>Pipelines that chain {@code VkPipelineRenderingCreateInfoKHR} get a
 *       compatible render pass built from their attachment formats
 *       instead.</li>
 * </ul>
 *
 * <p>Every attachment uses {@code GENERAL} as its initial, subpass and final
 * layout, so no layout transitions are recorded.</p>
 *
 * <p>Render passes are cached by attachment signature &mdash; colour and depth
 * formats plus loadOp/storeOp &mdash; and framebuffers by render pass, image
 * views and extent. The framebuffer cache is trimmed once it holds 64 entries;
 * evicted framebuffers, and those whose image views are destroyed, are
 * destroyed after a short grace period.</p>
 */
public final class DynamicRenderingEmulation {

    /**
     * This sType is matched against the first int of each structure in a pipeline's pNext chain.
     */
    private static final int ST_PIPELINE_RENDERING_CREATE_INFO = KHRDynamicRendering.VK_STRUCTURE_TYPE_PIPELINE_RENDERING_CREATE_INFO_KHR;

    /**
     * {@code VK_IMAGE_LAYOUT_GENERAL}; used on both sides of every generated
     * render pass and for every subpass attachment reference.
     */
    private static final int LAYOUT_GENERAL = VK10.VK_IMAGE_LAYOUT_GENERAL;

    private static VkDevice device;

    /** Not consulted; the framebuffer cache is trimmed at 64 entries, see
     *  {@link #trimFramebuffers()}. */
    private static final int MAX_FRAMEBUFFERS = 256;

    /** Render pass per attachment signature. */
    private static final Map<Key, Long> renderPasses = new HashMap<>();
    /** Framebuffer per (render pass, views, extent). */
    private static final Map<Key, Long> framebuffers = new HashMap<>();
    /** Reverse map for targeted invalidation when an image view is destroyed. */
    private static final Map<Long, List<Key>> viewToFramebuffers = new HashMap<>();
    /** Framebuffers waiting to be destroyed. Value = lifecycle counter value at
     *  which the handle may be destroyed (request time + 3). */
    private static final Map<Long, Long> pendingFramebuffers = new HashMap<>();
    private static long lifecycleCounter;
    /**
     * The value is per thread, so stashDescriptor and the begin it describes must run on the same
     * thread.
     */
    private static final ThreadLocal<RenderPassDescriptor> pending = new ThreadLocal<>();
    private static final Set<Key> recentlyUsed = new HashSet<>();
    private static boolean loggedTrim;

    private static long renderPassesCreated;
    private static long framebuffersCreated;
    private static long framebuffersEvicted;
    private static boolean loggedFirstPass;
    /** True from a begin that recorded vkCmdBeginRenderPass until its end. */
    private static boolean renderPassBegun;
    private static boolean warnedMissingDescriptor;

    /**
     * Colour formats + depth format of every pipeline whose render pass was
     * substituted. A pass begun with a format combination none of them has is
     * reported once by {@link #checkCompatibility}.
     */
    private static final Set<String> pipelineFormats = new HashSet<>();
    private static final Set<String> reportedMismatches = new HashSet<>();

    private DynamicRenderingEmulation() {}

    /** Distinct render passes created so far. */
    public static long renderPassCount() { return renderPassesCreated; }

    /** Framebuffers created so far. */
    public static long framebufferCount() { return framebuffersCreated; }

    /**
     * Both the config switch and extension emulation must be on. Callers still defer to the device
     * when it exposes the real entry points.
     */
    public static boolean active() {
        return Belderel.config().emulateDynamicRendering
                && Emulation.isExtensionEmulated("VK_KHR_dynamic_rendering");
    }

    public static void init(VkDevice d) {
        device = d;
        Belderel.LOGGER.info("[Belderel] Dynamic rendering emulation initialised "
                + "(render passes + framebuffers, layout=GENERAL, no transitions)");
    }

    /**
     * Waits for the device to go idle, then destroys every cached render pass
     * and framebuffer, including framebuffers still waiting for deferred
     * destruction.
     */
    public static void shutdown() {
        if (device != null) {
            // Frames in flight can still reference these; wait for the GPU first.
            try { VK10.vkDeviceWaitIdle(device); } catch (Throwable ignored) {}
            // Framebuffers are destroyed before the render passes they were created against.
            // Pending handles are destroyed as well, regardless of their grace period.
            for (long f : framebuffers.values()) {
                try { VK10.vkDestroyFramebuffer(device, f, null); } catch (Throwable ignored) { }
            }
            for (long rp : renderPasses.values()) {
                try { VK10.vkDestroyRenderPass(device, rp, null); } catch (Throwable ignored) { }
            }
            for (long fb : pendingFramebuffers.keySet()) {
                try { VK10.vkDestroyFramebuffer(device, fb, null); } catch (Throwable ignored) { }
            }
            Belderel.LOGGER.info("[Belderel] Dynamic rendering shutdown: {} render pass(es), {} framebuffer(s) created, {} evicted",
                    renderPassesCreated, framebuffersCreated, framebuffersEvicted);
            framebuffers.clear();
            renderPasses.clear();
            viewToFramebuffers.clear();
            pendingFramebuffers.clear();
            device = null;
        }
    }

    /**
     * Stashes the descriptor for the pass about to begin, so attachment
     * <i>formats</i> are known when the begin arrives.
     */
    public static void stashDescriptor(RenderPassDescriptor descriptor) {
        if (active()) pending.set(descriptor);
    }

    // ---- command interposition -------------------------------------------------

    /** Replaces vkCmdBeginRenderingKHR. */
    public static void beginRendering(VkCommandBuffer cmd, VkRenderingInfo info) {
        VkDevice dev = cmd != null ? cmd.getDevice() : null;
        // The real entry point is used whenever emulation is off or the device provides it. In
        // that case no descriptor is consumed and nothing is cached.
        if (!active() || (dev != null && dev.getCapabilities().vkCmdBeginRenderingKHR != 0L)) {
            KHRDynamicRendering.vkCmdBeginRenderingKHR(cmd, info);
            return;
        }
        // The stash is consumed by exactly one begin. A second begin without a new stash sees null
        // and falls back to undefined formats and the render area.
        RenderPassDescriptor descriptor = pending.get();
        pending.remove();

        if (descriptor == null && !warnedMissingDescriptor) {
            warnedMissingDescriptor = true;
            Belderel.LOGGER.error("[Belderel] vkCmdBeginRendering with no stashed descriptor — attachment formats are unknown. Rendering will be wrong.");
        }
        // The device is taken from the command buffer when init was not called, so handle creation
        // below has a device.
        if (device == null) device = cmd.getDevice();

        long start = System.nanoTime();
        try {
            begin0(cmd, info, descriptor);
        } catch (Throwable t) {
            // Never let a failure in the emulator crash the game; the frame
            // renders wrong instead.
            Belderel.LOGGER.error("[Belderel] Dynamic rendering emulation failed at vkCmdBeginRendering; the frame "
                    + "will be wrong but the game should stay up", t);
        } finally {
            FrameProfiler.addEmulation(start);
        }
    }

    private static void begin0(VkCommandBuffer cmd, VkRenderingInfo info, RenderPassDescriptor descriptor) {
        int colorCount = info.colorAttachmentCount();
        VkRenderingAttachmentInfo.Buffer color = colorCount > 0 ? info.pColorAttachments() : null;
        VkRenderingAttachmentInfo depth = info.pDepthAttachment();

        // Gather attachments. Colour slots without an image view get
        // VK_ATTACHMENT_UNUSED and are not listed in the framebuffer; the rest
        // are packed in order, with depth last.
        int[] colorSrc = new int[colorCount]; // colour slot -> packed attachment index, -1 for unused
        // The array is sized for every colour slot plus depth. Only the first count entries are
        // filled, in packed attachment order.
        long[] views = new long[colorCount + (depth != null ? 1 : 0)];
        int count = 0;

        // Attachment signature: colour count, then (fmt,load,store) per colour
        // slot, then the depth triple. Unused slots stay zero.
        int[] sig = new int[1 + colorCount * 3 + 3];
        sig[0] = colorCount;

        for (int i = 0; i < colorCount; i++) {
            VkRenderingAttachmentInfo a = color.get(i);
            long view = a.imageView();
            if (view == VK10.VK_NULL_HANDLE) {
                colorSrc[i] = -1;
            } else {
                int fmt = colorFormat(descriptor, i);
                colorSrc[i] = count;
                views[count] = view;
                sig[1 + i * 3] = fmt;
                sig[2 + i * 3] = a.loadOp();
                sig[3 + i * 3] = a.storeOp();
                count++;
            }
        }

        int depthSrc = -1;
        if (depth != null && depth.imageView() != VK10.VK_NULL_HANDLE) {
            depthSrc = count;
            views[count] = depth.imageView();
            sig[1 + colorCount * 3] = depthFormat(descriptor);
            sig[2 + colorCount * 3] = depth.loadOp();
            sig[3 + colorCount * 3] = depth.storeOp();
            count++;
        }
        boolean hasDepth = depthSrc != -1;
        checkCompatibility(sig, colorCount);

        // Render pass for this signature.
        Key rpKey = new Key(sig);
        // The key includes loadOp/storeOp, so a pass that clears and one that loads get separate
        // but compatible render passes. Pipelines are built against the LOAD/STORE variant made in
        // renderPassForPipeline.
        long renderPass = renderPasses.computeIfAbsent(rpKey,
                k -> createRenderPass(sig, colorSrc, hasDepth));
        // Zero means vkCreateRenderPass failed, and no render pass is begun.
        if (renderPass == 0L) return;

        // Render area / framebuffer. Prefer the image extent over the pass's
        // render area so the framebuffer is valid even for sub-region passes.
        int width = 0, height = 0;
        // The loop stops at the first colour view that reports a non-zero width; a depth view is
        // consulted only if none does.
        for (int i = 0; i < colorCount && width == 0; i++) {
            GpuTextureView v = viewAt(descriptor, i);
            if (v != null) { width = v.getWidth(0); height = v.getHeight(0); }
        }
        if (width == 0 && descriptor != null && descriptor.depthAttachment() != null) {
            GpuTextureView v = descriptor.depthAttachment().textureView();
            width = v.getWidth(0); height = v.getHeight(0);
        }
        // This fallback is used only when the descriptor gave no size. For a render area at offset
        // (16,8) with extent 100x50, the framebuffer is 116x58, large enough to contain the area.
        if (width == 0 || height == 0) {
            VkRect2D ra = info.renderArea();
            width = ra.offset().x() + ra.extent().width();
            height = ra.offset().y() + ra.extent().height();
        }

        // For two views the layout is [renderPass, v0, v1, width, height]. Because the render pass
        // handle is part of the key, each render pass has its own framebuffers.
        long[] fbArgs = new long[count + 3];
        fbArgs[0] = renderPass;
        System.arraycopy(views, 0, fbArgs, 1, count);
        fbArgs[count + 1] = width;
        fbArgs[count + 2] = height;
        Key fbKey = new Key(fbArgs);

        Long fbHandle = framebuffers.get(fbKey);
        // The key is marked used before the lookup, so a framebuffer created now survives the next
        // trim.
        recentlyUsed.add(fbKey);
        if (fbHandle == null) {
            // Trimming happens before the insert and only drops keys missing from recentlyUsed. If
            // all 64 entries were used since the last trim, nothing is evicted and the cache grows
            // past 64.
            if (framebuffers.size() >= 64) {
                trimFramebuffers();
            }
            long fb = createFramebuffer(renderPass, views, count, width, height);
            // When creation fails nothing is cached or recorded for this begin.
            if (fb == 0L) return;
            framebuffers.put(fbKey, fb);
            for (int i = 0; i < count; i++) {
                viewToFramebuffers.computeIfAbsent(views[i], k -> new ArrayList<>()).add(fbKey);
            }
            fbHandle = fb;
        }

        // Begin the render pass. loadOp is baked into the render pass; clear
        // values are indexed by packed attachment index.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc leaves the clear values of non-clearing attachments zeroed. max(count,1)
            // avoids a zero-length allocation when no attachment is bound.
            VkClearValue.Buffer clear = VkClearValue.calloc(Math.max(count, 1), stack);
            for (int i = 0; i < colorCount; i++) {
                if (colorSrc[i] == -1) continue;
                VkRenderingAttachmentInfo a = color.get(i);
                if (a.loadOp() == VK10.VK_ATTACHMENT_LOAD_OP_CLEAR) {
                    MemoryUtil.memCopy(a.clearValue().address(), clear.get(colorSrc[i]).address(), VkClearValue.SIZEOF);
                }
            }
            if (depthSrc != -1 && depth.loadOp() == VK10.VK_ATTACHMENT_LOAD_OP_CLEAR) {
                MemoryUtil.memCopy(depth.clearValue().address(), clear.get(depthSrc).address(), VkClearValue.SIZEOF);
            }

            VkRenderPassBeginInfo begin = VkRenderPassBeginInfo.calloc(stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .framebuffer(fbHandle)
                    .pClearValues(clear);
            // The caller's render area is kept as is and may be smaller than the framebuffer
            // extent.
            begin.renderArea().set(info.renderArea());
            // This is the packed attachment count, so entry i of clear matches attachment i of the
            // render pass.
            begin.clearValueCount(count);

            if (!loggedFirstPass) {
                loggedFirstPass = true;
                Belderel.LOGGER.info("[Belderel] First emulated render pass: {} colour + {} depth, {}x{}, no layout transitions",
                        count - (depthSrc != -1 ? 1 : 0), depthSrc != -1 ? 1 : 0, width, height);
            }
            Trace.mark("vkCmdBeginRenderPass");
            VK10.vkCmdBeginRenderPass(cmd, begin, VK10.VK_SUBPASS_CONTENTS_INLINE);
            renderPassBegun = true;
        }
    }

    /** Replaces vkCmdEndRenderingKHR. */
    public static void endRendering(VkCommandBuffer cmd) {
        VkDevice dev = cmd != null ? cmd.getDevice() : null;
        // This must take the same path as the matching begin, or a render pass would be ended that
        // was never begun.
        if (!active() || (dev != null && dev.getCapabilities().vkCmdEndRenderingKHR != 0L)) {
            KHRDynamicRendering.vkCmdEndRenderingKHR(cmd);
            return;
        }
        // A begin that failed recorded no render pass, so there is none to end.
        if (!renderPassBegun) return;
        renderPassBegun = false;
        Trace.mark("vkCmdEndRenderPass");
        VK10.vkCmdEndRenderPass(cmd);
    }

    /**
     * Replaces vkCreateGraphicsPipelines. When emulating, a pipeline whose
     * {@code pNext} chains {@code VkPipelineRenderingCreateInfoKHR} is created
     * with that chain detached and a render pass built from its attachment
     * formats in its place; the original {@code pNext} is restored afterwards.
     * A zero cache handle falls back to the shared pipeline cache.
     */
    public static int createGraphicsPipelines(VkDevice dev, long cache,
                                              VkGraphicsPipelineCreateInfo.Buffer infos,
                                              VkAllocationCallbacks allocator, LongBuffer out) {
        // This is the same test beginRendering uses, so pipelines get substituted render passes
        // exactly when passes are emulated.
        if (!active() || (dev != null && dev.getCapabilities().vkCmdBeginRenderingKHR != 0L)) {
            long handle = cache != VK10.VK_NULL_HANDLE ? cache : PipelineCache.handle();
            return VK12.vkCreateGraphicsPipelines(dev, handle, infos, allocator, out);
        }
        if (device == null) device = dev;

        long pNextHead = infos.pNext();
        long renderingInfo = findPipelineRenderingCreateInfo(pNextHead);
        if (renderingInfo == VK10.VK_NULL_HANDLE) {
            // No VkPipelineRenderingCreateInfoKHR in the chain: nothing to substitute.
            long handle = cache != VK10.VK_NULL_HANDLE ? cache : PipelineCache.handle();
            return VK12.vkCreateGraphicsPipelines(dev, handle, infos, allocator, out);
        }

        long renderPass;
        try {
            renderPass = renderPassForPipeline(renderingInfo);
        } catch (Throwable t) {
            Belderel.LOGGER.error("[Belderel] Could not build a render pass for pipeline", t);
            return VK10.VK_ERROR_INITIALIZATION_FAILED;
        }
        if (renderPass == VK10.VK_NULL_HANDLE) {
            return VK10.VK_ERROR_INITIALIZATION_FAILED;
        }

        // Only the create info at the buffer's current position is inspected and patched. Its
        // pNext is cleared so the driver never sees the rendering-info structure, and
        // renderPass/subpass take its place.
        infos.pNext(VK10.VK_NULL_HANDLE);
        infos.renderPass(renderPass);
        infos.subpass(0);
        try {
            Trace.mark("vkCreateGraphicsPipelines (render pass substituted)");
            long handle = cache != VK10.VK_NULL_HANDLE ? cache : PipelineCache.handle();
            return VK12.vkCreateGraphicsPipelines(dev, handle, infos, allocator, out);
        } finally {
            // This restores the caller's chain even when creation throws, so the struct reads the
            // same afterwards. renderPass and subpass keep the substituted values.
            infos.pNext(pNextHead);
        }
    }

    private static long findPipelineRenderingCreateInfo(long head) {
        // Every Vulkan structure starts with sType and pNext, laid out as in VkBaseInStructure.
        // The walk stops at the first match or at a null pNext.
        for (long p = head; p != VK10.VK_NULL_HANDLE; p = MemoryUtil.memGetAddress(p + VkBaseInStructure.PNEXT)) {
            if (MemoryUtil.memGetInt(p) == ST_PIPELINE_RENDERING_CREATE_INFO) return p;
        }
        return VK10.VK_NULL_HANDLE;
    }

    /**
     * Builds (through the render-pass cache) the render pass a pipeline needs,
     * from its {@code VkPipelineRenderingCreateInfoKHR}: counts and formats,
     * with load/store ops at their defaults. Render pass compatibility ignores
     * load/store ops, so this is compatible with the pass actually begun later.
     */
    private static long renderPassForPipeline(long renderingInfo) {
        VkPipelineRenderingCreateInfoKHR r = VkPipelineRenderingCreateInfoKHR.create(renderingInfo);
        int colorCount = r.colorAttachmentCount();
        IntBuffer formats = r.pColorAttachmentFormats();
        int depthFormat = r.depthAttachmentFormat();

        int[] colorSrc = new int[colorCount];
        int[] sig = new int[1 + colorCount * 3 + 3];
        sig[0] = colorCount;

        int count = 0;
        for (int i = 0; i < colorCount; i++) {
            // A null format array treats every colour slot as unused, so sig keeps zeros there.
            int fmt = formats == null ? VK10.VK_FORMAT_UNDEFINED : formats.get(i);
            if (fmt == VK10.VK_FORMAT_UNDEFINED) { colorSrc[i] = -1; continue; }
            colorSrc[i] = count++;
            sig[1 + i * 3] = fmt;
            sig[2 + i * 3] = VK10.VK_ATTACHMENT_LOAD_OP_LOAD;
            sig[3 + i * 3] = VK10.VK_ATTACHMENT_STORE_OP_STORE;
        }
        boolean hasDepth = depthFormat != VK10.VK_FORMAT_UNDEFINED;
        if (hasDepth) {
            sig[1 + colorCount * 3] = depthFormat;
            sig[2 + colorCount * 3] = VK10.VK_ATTACHMENT_LOAD_OP_LOAD;
            sig[3 + colorCount * 3] = VK10.VK_ATTACHMENT_STORE_OP_STORE;
        }

        pipelineFormats.add(formatSignature(sig, colorCount));
        // This shares the render-pass cache with begin0, so a later begin whose signature holds
        // LOAD/STORE ops reuses this same handle.
        return renderPasses.computeIfAbsent(new Key(sig), k -> createRenderPass(sig, colorSrc, hasDepth));
    }

    /** {@code "fmt,fmt,|depth"} — the comparable essence of an attachment signature. */
    private static String formatSignature(int[] sig, int colorCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colorCount; i++) sb.append(sig[1 + i * 3]).append(',');
        sb.append('|').append(sig[1 + colorCount * 3]);
        return sb.toString();
    }

    private static void checkCompatibility(int[] sig, int colorCount) {
        // Signatures from begin0 and from pipelines both hold 0 for unused colour slots and for a
        // missing depth attachment, so the strings compare directly. reportedMismatches limits
        // each mismatch to one warning.
        if (pipelineFormats.isEmpty()) return; // no pipelines seen yet - say nothing
        String key = formatSignature(sig, colorCount);
        if (!pipelineFormats.contains(key) && reportedMismatches.add(key)) {
            Belderel.LOGGER.warn("[Belderel] Render pass formats [{}] match no compiled pipeline {}. "
                    + "If you see corrupted or missing geometry, this is why.", key, pipelineFormats);
        }
    }

    // ---- signature -> handle construction -------------------------------------

    private static long createRenderPass(int[] sig, int[] colorSrc, boolean hasDepth) {
        int colorCount = sig[0];
        int attCount = 0;
        for (int s : colorSrc) if (s != -1) attCount++;
        if (hasDepth) attCount++;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // max(...,1) keeps the allocation non-empty. The limit set below narrows it to the
            // real count before it is passed on.
            VkAttachmentDescription.Buffer atts = VkAttachmentDescription.calloc(Math.max(attCount, 1), stack);
            VkAttachmentReference.Buffer colorRefs = VkAttachmentReference.calloc(Math.max(colorCount, 1), stack);
            for (int i = 0; i < colorCount; i++) {
                int idx = colorSrc[i];
                // An idx of -1, read as an unsigned 32-bit value, is VK_ATTACHMENT_UNUSED. The
                // slot keeps its position in pColorAttachments, so shader output locations still
                // line up with the pipeline's colour slots.
                colorRefs.get(i)
                        .attachment(idx)
                        .layout(idx == -1 ? VK10.VK_IMAGE_LAYOUT_UNDEFINED : LAYOUT_GENERAL);
                if (idx != -1) {
                    atts.get(idx)
                            .format(sig[1 + i * 3])
                            .samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                            .loadOp(sig[2 + i * 3])
                            .storeOp(sig[3 + i * 3])
                            .stencilLoadOp(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE)
                            .stencilStoreOp(VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE)
                            .initialLayout(LAYOUT_GENERAL)
                            .finalLayout(LAYOUT_GENERAL);
                }
            }

            VkAttachmentReference depthRef = null;
            if (hasDepth) {
                // Depth slots are allocated last, so this is index attCount-1.
                int di = attCount - 1;
                atts.get(di)
                        .format(sig[1 + colorCount * 3])
                        .samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                        .loadOp(sig[2 + colorCount * 3])
                        .storeOp(sig[3 + colorCount * 3])
                        .stencilLoadOp(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE)
                        .stencilStoreOp(VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE)
                        .initialLayout(LAYOUT_GENERAL)
                        .finalLayout(LAYOUT_GENERAL);
                depthRef = VkAttachmentReference.calloc(stack).attachment(di).layout(LAYOUT_GENERAL);
            }

            VkSubpassDescription.Buffer sub = VkSubpassDescription.calloc(1, stack);
            sub.get(0)
                    .pipelineBindPoint(VK10.VK_PIPELINE_BIND_POINT_GRAPHICS)
                    .colorAttachmentCount(colorCount)
                    .pColorAttachments(colorCount > 0 ? colorRefs : null)
                    .pDepthStencilAttachment(depthRef);

            VkRenderPassCreateInfo ci = VkRenderPassCreateInfo.calloc(stack)
                    .sType$Default()
                    .pSubpasses(sub);
            if (attCount > 0) {
                // Without the limit, the padding element allocated for the zero case would be
                // counted as an attachment.
                atts.limit(attCount);
                ci.pAttachments(atts);
            }

            LongBuffer out = stack.callocLong(1);
            int r = VK10.vkCreateRenderPass(device, ci, null, out);
            if (r != VK10.VK_SUCCESS) {
                Belderel.LOGGER.error("[Belderel] vkCreateRenderPass failed: {}", r);
                return VK10.VK_NULL_HANDLE;
            }
            renderPassesCreated++;
            return out.get(0);
        }
    }

    private static long createFramebuffer(long renderPass, long[] views, int count, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Attachments must be listed in attachment-index order, and that is
            // exactly the order views[] was filled in.
            LongBuffer av = stack.callocLong(Math.max(count, 1));
            for (int i = 0; i < count; i++) av.put(i, views[i]);
            av.limit(count);

            VkFramebufferCreateInfo ci = VkFramebufferCreateInfo.calloc(stack)
                    .sType$Default()
                    .renderPass(renderPass)
                    .width(width)
                    .height(height)
                    .layers(1);
            if (count > 0) ci.pAttachments(av);

            LongBuffer out = stack.callocLong(1);
            int r = VK10.vkCreateFramebuffer(device, ci, null, out);
            if (r != VK10.VK_SUCCESS) {
                Belderel.LOGGER.error("[Belderel] vkCreateFramebuffer failed: {} ({}x{}, {} attachment(s))",
                        r, width, height, count);
                return VK10.VK_NULL_HANDLE;
            }
            framebuffersCreated++;
            return out.get(0);
        }
    }

    /**
     * Evicts framebuffers not used since the last trim and queues their
     * handles for deferred destruction. Called from {@code begin0()} when the
     * framebuffer cache holds 64 entries.
     */
    private static void trimFramebuffers() {
        if (device == null) return;
        int before = framebuffers.size();
        Iterator<Map.Entry<Key, Long>> it = framebuffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Long> e = it.next();
            if (!recentlyUsed.contains(e.getKey())) {
                // The value is keyed by handle, so queuing the same handle again only replaces its
                // deadline with the later one.
                pendingFramebuffers.put(e.getValue(), lifecycleCounter + 3);
                it.remove();
                // An evicted key can appear under several views, so every list is searched.
                for (List<Key> list : viewToFramebuffers.values()) list.remove(e.getKey());
            }
        }
        // Views left with no framebuffers are dropped so the reverse map does not grow with dead
        // views.
        viewToFramebuffers.entrySet().removeIf(e -> e.getValue().isEmpty());
        recentlyUsed.clear();
        if (before != framebuffers.size() && !loggedTrim) {
            loggedTrim = true;
            Belderel.LOGGER.info("[Belderel] Framebuffer cache trimmed {} -> {} (bounded at {}); further trims are silent",
                    before, framebuffers.size(), 64);
        }
    }

    // ---- lifecycle ----------------------------------------------------------------

    /**
     * Drops every cached framebuffer so the next render creates fresh ones;
     * the handles are queued for deferred destruction.
     */
    public static void invalidateAll() {
        if (device == null) return;
        // The handles are not destroyed here. Command buffers already recorded may still use them
        // until the grace period in drainPendingDestroys runs out.
        for (long f : framebuffers.values()) pendingFramebuffers.put(f, lifecycleCounter + 3);
        framebuffers.clear();
        viewToFramebuffers.clear();
        recentlyUsed.clear();
    }

    /**
     * Drops every cached framebuffer that references the given image view, so
     * the next render creates a fresh one against a live view. The dropped
     * handles are queued for deferred destruction; no Vulkan call is made here.
     */
    public static void onImageViewDestroyed(long view) {
        if (device == null || view == 0L) return;
        List<Key> affected = viewToFramebuffers.remove(view);
        if (affected == null) return;
        for (Key fbKey : affected) {
            Long fb = framebuffers.remove(fbKey);
            if (fb != null) {
                pendingFramebuffers.put(fb, lifecycleCounter + 3);
                recentlyUsed.remove(fbKey);
                // The dropped framebuffer may also be listed under its other views. Every list is
                // cleaned, and empty lists are removed, so later lookups find no stale keys.
                Iterator<Map.Entry<Long, List<Key>>> it = viewToFramebuffers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, List<Key>> e = it.next();
                    e.getValue().remove(fbKey);
                    if (e.getValue().isEmpty()) it.remove();
                }
            }
        }
    }

    /**
     * Destroys queued framebuffers whose grace period has passed. Each call
     * with pending work advances an internal lifecycle counter; an entry queued
     * at counter N is destroyed once the counter reaches N+3.
     * {@code completedSubmitIndex} is not consulted.
     */
    public static void drainPendingDestroys(long completedSubmitIndex) {
        if (device == null || pendingFramebuffers.isEmpty()) return;
        // The counter only moves when something is pending, so idle calls do not shorten any grace
        // period.
        lifecycleCounter++;
        long safe = lifecycleCounter;
        Iterator<Map.Entry<Long, Long>> it = pendingFramebuffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            // The counter is advanced before this comparison. An entry queued at counter 5 carries
            // the value 8 and is destroyed on the third call that finds pending work (counter 6,
            // 7, 8).
            if (e.getValue() <= safe) {
                // The entry is removed even if the destroy throws, so a handle is never destroyed
                // twice from here.
                try { VK10.vkDestroyFramebuffer(device, e.getKey(), null); framebuffersEvicted++; StutterLog.noteFramebufferEvict(); }
                catch (Throwable ignored) {}
                it.remove();
            }
        }
    }

    // ---- format queries -----------------------------------------------------------

    private static GpuTextureView viewAt(RenderPassDescriptor descriptor, int index) {
        if (descriptor == null) return null;
        List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> ca = descriptor.colorAttachments();
        if (index >= ca.size()) return null;
        RenderPassDescriptor.Attachment<Optional<Vector4fc>> a = ca.get(index);
        return a == null ? null : a.textureView();
    }

    private static int colorFormat(RenderPassDescriptor descriptor, int index) {
        GpuTextureView v = viewAt(descriptor, index);
        // A missing descriptor or view gives VK_FORMAT_UNDEFINED, which ends up in both the
        // signature and the attachment description.
        return v == null ? VK10.VK_FORMAT_UNDEFINED : VulkanConst.toVk(v.texture().getFormat());
    }

    private static int depthFormat(RenderPassDescriptor descriptor) {
        return (descriptor == null || descriptor.depthAttachment() == null)
                ? VK10.VK_FORMAT_UNDEFINED
                : VulkanConst.toVk(descriptor.depthAttachment().textureView().texture().getFormat());
    }

    // ---- keys ---------------------------------------------------------------------

    private static final class Key {
        private final int[] ints;
        private final long[] longs;
        private final int hash;

        /**
         * The array is held without copying. Callers build a fresh array for each key and do not
         * change it afterwards.
         */
        Key(int[] a) {
            ints = a;
            longs = null;
            hash = Arrays.hashCode(a);
        }

        Key(long[] a) {
            ints = null;
            longs = a;
            hash = Arrays.hashCode(a);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            // The cached hash short-cuts most mismatches. An int-array key never equals a
            // long-array key, because Arrays.equals on a null and a non-null array is false.
            if (!(o instanceof Key k) || k.hash != hash) return false;
            return Arrays.equals(ints, k.ints) && Arrays.equals(longs, k.longs);
        }

        @Override public int hashCode() {
            return hash;
        }
    }
}
