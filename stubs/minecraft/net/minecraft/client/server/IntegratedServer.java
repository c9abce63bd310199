// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server; publishing to LAN records the port, binds nothing.
package net.minecraft.client.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private static final Set<Integer> PUBLISHED_PORTS = ConcurrentHashMap.newKeySet();

    private final String worldName;
    private int port = -1;

    public IntegratedServer(String worldName) {
        this.worldName = worldName;
    }

    /** False when this world is already published or another world in this process holds the port. */
    public boolean publishServer(GameType gameMode, boolean allowCommands, int port) {
        if (isPublished() || !PUBLISHED_PORTS.add(port)) {
            return false;
        }
        this.port = port;
        return true;
    }

    public boolean isPublished() {
        return port != -1;
    }

    public int getPort() {
        return port;
    }

    public String getMotd() {
        return worldName;
    }

    public void halt() {
        PUBLISHED_PORTS.remove(port);
        port = -1;
    }
}
