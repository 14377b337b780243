package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint type (not part of the mod). */
public interface ClientModInitializer {
    void onInitializeClient();
}
