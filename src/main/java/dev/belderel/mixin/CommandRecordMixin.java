/*
 * Counts recorded GPU work for BarrierCoalescer. Each injector below runs at the head of one
 * VulkanCommandEncoder entry point and calls commandRecorded() before the stock body runs. The
 * submit injector calls reset() instead, so the count only covers work recorded since the previous
 * submit. No injector reads or changes the target's arguments or result.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.BarrierCoalescer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each command recording entry point to the barrier coalescer; a submit resets its state.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class CommandRecordMixin {

	/**
	 * Every recording entry point reports the same way, each through an injector named after it.
	 * With require = 0, an entry point that cannot be found is simply not counted and nothing
	 * fails.
	 */
	@Inject(method = "writeToBuffer", at = @At("HEAD"), require = 0)
	private void belderel$writeToBuffer(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "copyToBuffer", at = @At("HEAD"), require = 0)
	private void belderel$copyToBuffer(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "writeToTexture", at = @At("HEAD"), require = 0)
	private void belderel$writeToTexture(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "copyBufferToTexture", at = @At("HEAD"), require = 0)
	private void belderel$copyBufferToTexture(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	/**
	 * copyTextureToBuffer is overloaded, so the full descriptor selects the variant with a single
	 * int after the Runnable; the next injector selects the one with five trailing ints.
	 */
	@Inject(method = "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V", at = @At("HEAD"), require = 0)
	private void belderel$copyTextureToBuffer(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;IIIII)V", at = @At("HEAD"), require = 0)
	private void belderel$copyTextureRegionToBuffer(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "copyTextureToTexture", at = @At("HEAD"), require = 0)
	private void belderel$copyTextureToTexture(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "clearColorTexture", at = @At("HEAD"), require = 0)
	private void belderel$clearColorTexture(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "clearDepthTexture", at = @At("HEAD"), require = 0)
	private void belderel$clearDepthTexture(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	/**
	 * Full descriptors also separate the two clearColorAndDepthTextures overloads: this one ends
	 * with the double depth value, and the next adds four ints after it.
	 */
	@Inject(method = "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V", at = @At("HEAD"), require = 0)
	private void belderel$clearColorAndDepthTextures(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;DIIII)V", at = @At("HEAD"), require = 0)
	private void belderel$clearColorAndDepthTextureRegions(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	/**
	 * Unsynced clears are counted as recorded commands, the same as synced ones.
	 */
	@Inject(method = "clearColorTextureUnsynced", at = @At("HEAD"), require = 0)
	private void belderel$clearColorTextureUnsynced(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "clearDepthTextureUnsynced", at = @At("HEAD"), require = 0)
	private void belderel$clearDepthTextureUnsynced(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	/**
	 * createRenderPass returns a value, so this handler must take a CallbackInfoReturnable; a
	 * plain CallbackInfo does not match a non-void target.
	 */
	@Inject(method = "createRenderPass", at = @At("HEAD"), require = 0)
	private void belderel$createRenderPass(CallbackInfoReturnable<?> cir) { BarrierCoalescer.commandRecorded(); }

	/**
	 * Submitting a render pass counts as one more recorded command; it does not reset the
	 * coalescer.
	 */
	@Inject(method = "submitRenderPass", at = @At("HEAD"), require = 0)
	private void belderel$submitRenderPass(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	@Inject(method = "execute", at = @At("HEAD"), require = 0)
	private void belderel$execute(CallbackInfo ci) { BarrierCoalescer.commandRecorded(); }

	/**
	 * This is the only reset in the class. With require = 0, the reset silently disappears if
	 * submit is not found.
	 */
	@Inject(method = "submit", at = @At("HEAD"), require = 0)
	private void belderel$reset(CallbackInfo ci) { BarrierCoalescer.reset(); }
}
