// Stand-in for Minecraft's MinecraftServer: only the base of the singleplayer world's server.
package net.minecraft.server;

public abstract class MinecraftServer {
}
