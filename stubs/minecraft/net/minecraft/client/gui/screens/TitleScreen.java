// Stand-in for Minecraft's TitleScreen: Singleplayer opens a world, Multiplayer the server list, and the menu's own Friends button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int left = width / 2 - 100;
        int top = height / 4 + 48;
        // Singleplayer opens a world at once here, where Minecraft first shows the world list.
        // Realms, Options and Quit are not offered.
        addRenderableWidget(new Button(left, top, 200, 20, Component.literal("Singleplayer"),
                button -> minecraft.openSingleplayerWorld("New World")));
        addRenderableWidget(new Button(left, top + 24, 200, 20, Component.literal("Multiplayer"),
                button -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))));
        addRenderableWidget(new FriendsButton(left, top + 48, 200, 20));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
