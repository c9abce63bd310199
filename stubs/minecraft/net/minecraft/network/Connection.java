// Stand-in for Minecraft's Connection: only the remote address; nothing goes over the network.
package net.minecraft.network;

public class Connection {
    private final String address;

    public Connection(String address) {
        this.address = address;
    }

    public String getLoggableAddress(boolean logIps) {
        return address;
    }
}
