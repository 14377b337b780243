/*
 * Changes VulkanCommandEncoder state through shadowed fields. The constructor hook replaces the
 * pool array and destruction queue once. currentCommandPool then indexes that array by submit
 * index, and destroy releases the added pools; both of these act only once PipelineDepth reports
 * armed. Submit's wait target always passes through PipelineDepth.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.Destroyable;
import com.mojang.blaze3d.vulkan.DestructionQueue;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanCommandPool;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import dev.belderel.Belderel;
import dev.belderel.vk.PipelineDepth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opt-in deeper GPU pipeline: grows the stock two-slot command pool ring and destruction queue by
 * {@link PipelineDepth#requestedExtra()} slots, rotates the command pools by submit index, and lets
 * {@link PipelineDepth} adjust which submit {@code submit()} waits for.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class PipelineDepthMixin {

	@Shadow @Final private VulkanDevice device;
	@Shadow @Final @Mutable private VulkanCommandPool[] commandPools;
	@Shadow @Final @Mutable private DestructionQueue destroyQueue;
	@Shadow private long currentSubmitIndex;

	@Inject(method = "<init>", at = @At("RETURN"), require = 0)
	private void belderel$deepenRings(VulkanDevice device, CallbackInfo ci) {
		int extra = PipelineDepth.requestedExtra();  // 0 = disabled
		if (extra == 0) return;
		try {
			// If STOCK_DEPTH is 2 and extra is 2, total is 4: slots 0 and 1 keep the existing
			// pools, and slots 2 and 3 get new pools on the graphics queue.
			int total = PipelineDepth.STOCK_DEPTH + extra;
			VulkanCommandPool[] grown = new VulkanCommandPool[total];
			System.arraycopy(commandPools, 0, grown, 0, commandPools.length);
			for (int i = commandPools.length; i < total; i++) {
				grown[i] = new VulkanCommandPool(device, device.graphicsQueue());
			}
			this.commandPools = grown;
			// destruction queue sized to the new ring depth
			this.destroyQueue = new DestructionQueue(total, o -> ((Destroyable) o).destroy());
			// The fields are read back after assignment. Any failed check throws into the catch
			// below, which logs the error and never reaches armRings.
			if (this.commandPools == null || this.commandPools.length != total) {
				throw new IllegalStateException("commandPools is " + (this.commandPools == null ? "null" : this.commandPools.length) + ", expected " + total);
			}
			for (int i = 0; i < total; i++) {
				if (this.commandPools[i] == null) throw new IllegalStateException("commandPools[" + i + "] is null");
			}
			if (this.destroyQueue == null) throw new IllegalStateException("destroyQueue is null after resize");

			PipelineDepth.armRings(extra);
			Belderel.LOGGER.info("[Belderel] Deeper pipeline armed: {} frames in flight ({} command pool(s))",
				PipelineDepth.poolCount(), total);
		} catch (Throwable t) {
			Belderel.LOGGER.error("[Belderel] Could not resize submit rings -- keeping stock pipeline depth (deeperPipeline has no effect)", t);
		}
	}

	@Inject(method = "currentCommandPool", at = @At("RETURN"), cancellable = true, require = 0)
	private void belderel$ringIndex(CallbackInfoReturnable<VulkanCommandPool> cir) {
		// Leaves the stock return value when the rings are not armed or the array is no longer
		// than STOCK_DEPTH.
		if (!PipelineDepth.armed() || this.commandPools.length <= PipelineDepth.STOCK_DEPTH) return;
		// The slot is currentSubmitIndex modulo the pool count; for example, submit 6 with 4 pools
		// uses pool 2. The int cast applies after the modulo.
		cir.setReturnValue(this.commandPools[(int) (this.currentSubmitIndex % this.commandPools.length)]);
	}

	@Inject(method = "destroy", at = @At("RETURN"), require = 0)
	private void belderel$destroyExtraPools(CallbackInfo ci) {
		// the pools beyond the stock two were created here, so they are destroyed here as well
		if (!PipelineDepth.armed()) return;
		// Runs after the stock destroy. Each extra pool is destroyed in its own try, so one
		// failure is logged and the rest are still destroyed.
		for (int i = PipelineDepth.STOCK_DEPTH; i < this.commandPools.length; i++) {
			VulkanCommandPool p = this.commandPools[i];
			if (p != null) {
				try {
					p.destroy();
				} catch (Throwable t) {
					Belderel.LOGGER.warn("[Belderel] Failed to destroy extra command pool {}", i, t);
				}
			}
		}
	}

	/**
	 * Lets {@link PipelineDepth} shift the submit index that {@code submit()} waits for.
	 */
	@ModifyArg(method = "submit",
		at = @At(value = "INVOKE",
			target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;awaitSubmitCompletion(JJ)Z"),
		index = 0, require = 0)
	private long belderel$deepenPipeline(long fenceIndex) {
		// Index 0 is awaitSubmitCompletion's submit index argument. adjustWaitTarget also receives
		// currentSubmitIndex, and its result is what submit waits on. This hook does not check
		// armed().
		return PipelineDepth.adjustWaitTarget(fenceIndex, this.currentSubmitIndex);
	}
}
