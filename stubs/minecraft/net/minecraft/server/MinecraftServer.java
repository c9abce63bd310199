// Stand-in for Minecraft's MinecraftServer: only the scope a world is opened to.
package net.minecraft.server;

public abstract class MinecraftServer {
    public enum MultiplayerScope { LAN }
}
