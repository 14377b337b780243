package dev.belderel.vk;

import dev.belderel.Belderel;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBufferSubmitInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSemaphoreSubmitInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkSubmitInfo2;
import org.lwjgl.vulkan.VkTimelineSemaphoreSubmitInfo;

/**
 * Submit-path emulation: presents a {@code vkQueueSubmit2KHR}-shaped API to
 * callers and translates it to the core {@code vkQueueSubmit}.
 * <p>
 * Callers build a {@code VkSubmitInfo2} (an array of
 * {@code VkCommandBufferSubmitInfo}, arrays of {@code VkSemaphoreSubmitInfo}).
 * The translator splits those back into a parallel layout in
 * {@code VkSubmitInfo} and chains a {@code VkTimelineSemaphoreSubmitInfo} via
 * {@code pNext} so semaphore values still reach the driver.
 * <p>
 * When the device exposes {@code vkQueueSubmit2KHR} it is called directly.
 */
public final class SubmitEmulation {

    private static long submitCount;
    private static boolean warnedNoTimeline;

    private SubmitEmulation() {}

    /**
     * Submits the command buffer batch.
     *
     * @param queue   the Vulkan queue
     * @param submits a {@code VkSubmitInfo2} buffer describing wait/signal + CB list
     * @param fence   signalled when the submit completes, or {@code NULL}
     * @return the underlying {@code VkResult} code
     */
    public static int queueSubmit(VkQueue queue, VkSubmitInfo2.Buffer submits, long fence) {
        // VK_ERROR_UNKNOWN is also what a failed translation returns, so callers see one code for
        // both cases.
        if (queue == null || submits == null) return VK12.VK_ERROR_UNKNOWN;
        VkDevice dev = queue.getDevice();
        // Use the native entry point when the device provides it.
        if (dev != null && dev.getCapabilities().vkQueueSubmit2KHR != 0L) {
            return KHRSynchronization2.vkQueueSubmit2KHR(queue, submits, fence);
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            int n = submits.remaining();
            // One VkSubmitInfo per VkSubmitInfo2, in the same order, so batch boundaries and
            // ordering are kept.
            VkSubmitInfo.Buffer subs = VkSubmitInfo.calloc(n, stack);
            for (int i = 0; i < n; i++) {
                VkSubmitInfo2 src = submits.get(i);
                VkSubmitInfo dst = subs.get(i).sType$Default();

                // Waits
                LongBuffer waitValues = null;
                var waits = src.pWaitSemaphoreInfos();
                if (waits != null && waits.remaining() > 0) {
                    int wn = waits.remaining();
                    // All arrays come from this stack frame, which stays open until vkQueueSubmit
                    // returns.
                    LongBuffer semaphores = stack.mallocLong(wn);
                    IntBuffer stages = stack.mallocInt(wn);
                    waitValues = stack.mallocLong(wn);
                    boolean anyValue = false;
                    for (int j = 0; j < wn; j++) {
                        VkSemaphoreSubmitInfo s = waits.get(j);
                        semaphores.put(j, s.semaphore());
                        // vkQueueSubmit does not accept a zero wait stage mask, so a mask that
                        // narrows to zero becomes TOP_OF_PIPE. Sync2-only stages such as copy take
                        // their Vulkan 1.0 stage.
                        int stage = Sync2Emulation.stageFlags(s.stageMask());
                        stages.put(j, stage == 0 ? VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT : stage);
                        long v = s.value();
                        waitValues.put(j, v);
                        // One nonzero value is enough to forward the whole array, with zeros kept
                        // at their matching positions.
                        if (v != 0L) anyValue = true;
                    }
                    dst.waitSemaphoreCount(wn);
                    dst.pWaitSemaphores(semaphores);
                    dst.pWaitDstStageMask(stages);
                    // When every value is zero the values array is dropped, so an all-binary batch
                    // chains no timeline info.
                    if (!anyValue) waitValues = null;
                }

                // Command buffers
                var cmds = src.pCommandBufferInfos();
                if (cmds != null && cmds.remaining() > 0) {
                    int cn = cmds.remaining();
                    PointerBuffer cbs = stack.mallocPointer(cn);
                    for (int j = 0; j < cn; j++) cbs.put(j, cmds.get(j).commandBuffer());
                    dst.pCommandBuffers(cbs);
                }

                // Signals
                var signals = src.pSignalSemaphoreInfos();
                LongBuffer signalValues = null;
                if (signals != null && signals.remaining() > 0) {
                    int sn = signals.remaining();
                    LongBuffer semaphores = stack.mallocLong(sn);
                    signalValues = stack.mallocLong(sn);
                    boolean anyValue = false;
                    for (int j = 0; j < sn; j++) {
                        VkSemaphoreSubmitInfo s = signals.get(j);
                        semaphores.put(j, s.semaphore());
                        long v = s.value();
                        signalValues.put(j, v);
                        if (v != 0L) anyValue = true;
                    }
                    dst.pSignalSemaphores(semaphores);
                    if (!anyValue) signalValues = null;
                }

                // The timeline struct is chained only when some wait or signal value is nonzero.
                if (waitValues != null || signalValues != null) {
                    VkTimelineSemaphoreSubmitInfo ts = VkTimelineSemaphoreSubmitInfo.calloc(stack)
                            .sType(VK12.VK_STRUCTURE_TYPE_TIMELINE_SEMAPHORE_SUBMIT_INFO);
                    if (waitValues != null) {
                        // The buffer capacity equals the semaphore count, so each semaphore has
                        // exactly one value.
                        ts.waitSemaphoreValueCount(waitValues.capacity());
                        ts.pWaitSemaphoreValues(waitValues);
                    }
                    if (signalValues != null) {
                        ts.signalSemaphoreValueCount(signalValues.capacity());
                        ts.pSignalSemaphoreValues(signalValues);
                    }
                    // The struct is stack-allocated, so its address stays valid only until this
                    // stack frame is popped after the submit.
                    dst.pNext(ts.address());
                }
            }
            Trace.mark("vkQueueSubmit", "count=" + n);
            int r = VK10.vkQueueSubmit(queue, subs, fence);
            Trace.mark("vkQueueSubmit returned", r);
            // The post-increment makes only the first translated submit log this line.
            if (submitCount++ == 0) {
                Belderel.LOGGER.info("[Belderel] sync2 submit emulation active (vkQueueSubmit2KHR -> vkQueueSubmit + timeline pNext)");
            }
            if (r != VK10.VK_SUCCESS) {
                Belderel.LOGGER.error("[Belderel] vkQueueSubmit returned {}", r);
            }
            return r;
        } catch (Throwable t) {
            Belderel.LOGGER.error("[Belderel] Submit translation failed", t);
            return VK12.VK_ERROR_UNKNOWN;
        }
    }

    /** Returns how many submits went through the translation path. */
    public static long submitsTranslated() { return submitCount; }
}
