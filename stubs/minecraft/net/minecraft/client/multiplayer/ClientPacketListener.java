// Stand-in for Minecraft's ClientPacketListener: the joined server's data, connection and waypoint manager.
package net.minecraft.client.multiplayer;

import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.network.Connection;

/**
 * Only holds what it is given: no packets are read or handled here, unlike Minecraft's listener.
 */
public class ClientPacketListener {
    private final ServerData serverData;
    private final Connection connection;
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();

    public ClientPacketListener(ServerData serverData, Connection connection) {
        this.serverData = serverData;
        this.connection = connection;
    }

    public ServerData getServerData() {
        return serverData;
    }

    public Connection getConnection() {
        return connection;
    }

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }
}
