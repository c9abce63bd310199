package px86.friendmod.service;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import bedrockbridge.BedrockLanBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

/**
 * Opens the LAN world to Bedrock players through the Bedrock bridge, and closes it again. The
 * Bedrock port is the setting friendmod.bedrock.port, 19132 by default.
 */
public final class GeyserLanController {
    private final BedrockLanBridge bridge = new BedrockLanBridge();
    private volatile boolean starting;

    public boolean isStarting() {
        return starting;
    }

    public boolean isRunning() {
        return bridge.isRunning();
    }

    public Integer activeBedrockPort() {
        return bridge.isRunning() ? bridge.port() : null;
    }

    public void toggleBedrockLan(Minecraft client, Screen screen, Consumer<String> status, Runnable onChange) {
        if (starting) {
            return;
        }
        if (bridge.isRunning()) {
            bridge.stop();
            status.accept("Bedrock LAN closed.");
            onChange.run();
            return;
        }
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            status.accept("Open a singleplayer world to open Bedrock LAN.");
            return;
        }
        int javaPort = WorldSessionController.lanPort(client, server);
        if (javaPort < 0) {
            status.accept("Failed to open the world to LAN.");
            return;
        }
        int bedrockPort = Integer.getInteger("friendmod.bedrock.port", 19132);
        starting = true;
        status.accept("Starting Bedrock LAN...");
        onChange.run();
        // The bridge starts off the client thread; the result is reported back on it.
        CompletableFuture.runAsync(() -> {
            String failure = null;
            try {
                bridge.start(bedrockPort, "127.0.0.1:" + javaPort);
            } catch (IOException e) {
                failure = e.getMessage();
            }
            String result = failure == null
                    ? "Bedrock LAN open on port " + bedrockPort + "."
                    : "Failed to start Bedrock LAN: " + failure;
            client.execute(() -> {
                starting = false;
                status.accept(result);
                onChange.run();
            });
        });
    }

    /**
     * Closes the bridge once the world has closed.
     */
    public void tick(Minecraft client) {
        if (bridge.isRunning() && client.getSingleplayerServer() == null) {
            bridge.stop();
        }
    }
}
