// Stand-in for Minecraft's JoinMultiplayerScreen: the saved servers from servers.txt in a list whose entries join on click.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.mixin.MultiplayerScreenAccessor;

public class JoinMultiplayerScreen extends Screen implements MultiplayerScreenAccessor {
    private final Screen lastScreen;
    private ServerList servers;
    private ServerSelectionList serverSelectionList;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        servers = new ServerList(minecraft);
        servers.load();
        // Only the server list is built, with no Join, Direct Connect, Add, Edit, Delete or
        // Refresh buttons and no LAN worlds, unlike Minecraft's screen.
        serverSelectionList = addRenderableWidget(new ServerSelectionList(this, 0, 36, width, height - 44));
        serverSelectionList.updateOnlineServers(servers);
    }

    public ServerList getServers() {
        return servers;
    }

    public void join(ServerData server) {
        minecraft.joinServer(server);
    }

    @Override
    public ServerSelectionList friendmod$getServerListWidget() {
        return serverSelectionList;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
