/*
 * Static pass-through helpers that gather client, screen, toast, server, clipboard, chat, URI and
 * profile calls in one class. Nearly each method forwards its arguments unchanged to one game
 * call; only dimensionId adds a guard.
 */
package px86.friendmod.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public final class MinecraftCompat {
    /**
     * Private constructor, since the class holds only static methods.
     */
    private MinecraftCompat() {}

    public static Screen screen(Minecraft minecraft) {
        return minecraft.gui.screen();
    }

    public static void setScreen(Minecraft minecraft, Screen screen) {
        minecraft.gui.setScreen(screen);
    }

    public static ToastManager toastManager(Minecraft minecraft) {
        return minecraft.gui.toastManager();
    }

    public static boolean isLeftClick(int button) {
        // Button 0 is the primary mouse button in GLFW numbering.
        return button == 0;
    }

    public static boolean publishLan(IntegratedServer server, GameType gameType, int port) {
        // Passes a fixed false as the second argument and returns the server call's boolean
        // result.
        return server.publishServer(gameType, false, port);
    }

    public static MultiPlayerGameMode gameMode(Minecraft client) {
        return client.gameMode;
    }

    public static void setClipboard(Minecraft client, String value) {
        client.keyboardHandler.setClipboard(value);
    }

    public static void sendSystemMessage(Minecraft client, Component component) {
        client.player.sendSystemMessage(component);
    }

    public static void openUri(URI uri) {
        Blaze3D.openUri(uri);
    }

    public static void joinServer(JoinMultiplayerScreen screen, ServerData data) {
        screen.join(data);
    }

    public static String dimensionId(Minecraft client) {
        // Gives the empty string when there is no client or no loaded level, so callers can treat
        // a blank id as no dimension; otherwise it is the dimension key's identifier text.
        return client != null && client.level != null
                ? client.level.dimension().identifier().toString()
                : "";
    }

    public static String profileName(GameProfile profile) {
        return profile.name();
    }
}
