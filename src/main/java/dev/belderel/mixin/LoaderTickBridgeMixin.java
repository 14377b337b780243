/*
 * Fires the registered end-of-tick listeners each time Minecraft's tick method returns, passing
 * the client instance.
 */
package dev.belderel.mixin;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.Minecraft")
public abstract class LoaderTickBridgeMixin {
    /**
     * With require = 0, an unmatched tick method is skipped instead of failing.
     */
    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void belderel$loaderBridgeEndTick(CallbackInfo info) {
        ClientTickEvents.fireEndClientTick(this);
    }
}
