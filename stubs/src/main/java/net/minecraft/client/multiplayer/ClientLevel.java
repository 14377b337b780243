package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's client world (not part of the mod): it only marks that a world is joined. */
public class ClientLevel {
}
