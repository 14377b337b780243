package dev.belderel.enhanced;

import dev.belderel.vk.StutterLog;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * The terrain is rebuilt from scratch when a world is joined; that tick opens the stutter log's window.
 */
public final class TerrainRebuildEnhancement implements ClientModInitializer {
    private boolean inWorld;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean joined = ((Minecraft) client).level != null;
            if (joined && !inWorld) {
                StutterLog.markWorldJoin();
            }
            inWorld = joined;
        });
    }
}
