// Stand-in for Minecraft's FriendsButton: the menus' own "Friends" button, which does nothing by itself.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class FriendsButton extends Button {
    public FriendsButton(int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("Friends"), button -> {
        });
        this.active = false;
    }
}
