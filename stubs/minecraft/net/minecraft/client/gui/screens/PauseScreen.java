// Stand-in for Minecraft's PauseScreen: Back to Game, the menu's own Friends button, and Disconnect.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.network.chat.Component;

/**
 * Only three buttons are laid out here, while Minecraft's pause menu also has Options,
 * Advancements, Statistics and Open to LAN.
 */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int left = width / 2 - 102;
        int top = height / 4 + 8;
        addRenderableWidget(new Button(left, top, 204, 20, Component.literal("Back to Game"),
                button -> minecraft.gui.setScreen(null)));
        addRenderableWidget(new FriendsButton(left, top + 24, 204, 20));
        addRenderableWidget(new Button(left, top + 48, 204, 20, Component.literal("Disconnect"),
                button -> minecraft.disconnect()));
    }
}
