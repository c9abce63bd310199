// Stand-in for Minecraft's ServerData: a server list entry's name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum Type { LAN, REALM, OTHER }

    public String name;
    public String ip;
    private Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public void copyNameIconFrom(ServerData other) {
        this.name = other.name;
    }

    public void copyFrom(ServerData other) {
        this.ip = other.ip;
        this.type = other.type;
    }
}
