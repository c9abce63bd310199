// Stand-in for Minecraft's LocalPlayer: this client's player; system messages are kept as chat lines.
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final List<String> chatLines = new CopyOnWriteArrayList<>();

    public LocalPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }

    public void sendSystemMessage(Component message) {
        chatLines.add(message.getString());
    }

    public List<String> chatLines() {
        return chatLines;
    }
}
