/*
 * Hosts the running singleplayer world and joins friends' worlds and servers through the backend.
 * Hosting opens the world to LAN, registers its loopback address and keeps the returned session in
 * activeInvite, which SocialManager sends with presence. While the world stays open, tick keeps
 * that session alive every 200 ticks, and it ends the session once the singleplayer server is
 * gone. Joining resolves a join code or a friend's session id to an address, or takes a server
 * address directly, then connects through a fresh multiplayer screen. Progress text goes to the
 * caller's status consumer.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;

/**
 * Hosts the singleplayer world behind a join code, and joins friends' worlds and servers. Backend
 * results are handled on the client thread.
 */
public final class WorldSessionController {
    /**
     * Used as the name of relay joins, and by SocialManager as the fallback name for injected
     * entries.
     */
    static final String RELAY_SERVER_NAME = "FriendMod Relay";
    private static final int KEEP_ALIVE_TICKS = 200;

    private final BackendClient backendClient;
    /**
     * Set only after registration succeeds, and cleared by tick once the world has closed.
     */
    private ActiveInvite activeInvite;
    /**
     * Counts only ticks spent hosting, and is not reset between sessions.
     */
    private int ticks;

    public record ActiveInvite(String sessionId, String joinCode, String address) {}

    public WorldSessionController(BackendClient backendClient) {
        this.backendClient = backendClient;
    }

    /**
     * The session of the world hosted now, or null.
     */
    public ActiveInvite activeInvite() {
        return activeInvite;
    }

    public void beginHostFlow(Minecraft client, Consumer<String> status, Consumer<String> joinCode) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            status.accept("Open a singleplayer world to host it.");
            return;
        }
        // A world that is already hosted shares its code again instead of registering a second
        // session.
        if (activeInvite != null) {
            shareJoinCode(client, activeInvite.joinCode(), status, joinCode);
            return;
        }
        status.accept("Opening the world to LAN...");
        int port = lanPort(client, server);
        if (port < 0) {
            status.accept("Failed to open the world to LAN.");
            return;
        }
        status.accept("Registering the session...");
        // Registers the loopback address with the LAN port and the world's MOTD. The address the
        // backend returns is what gets stored.
        backendClient.registerSession(client.getUser(), "127.0.0.1:" + port, server.getMotd())
                .whenComplete((session, throwable) -> client.execute(() -> {
                    if (throwable != null) {
                        status.accept("Failed to host world: " + errorMessage(throwable));
                        return;
                    }
                    // Runs on the client thread, so tick and presence see the new session only
                    // after this point.
                    activeInvite = new ActiveInvite(session.sessionId(), session.joinCode(), session.address());
                    shareJoinCode(client, session.joinCode(), status, joinCode);
                }));
    }

    private static void shareJoinCode(Minecraft client, String code, Consumer<String> status, Consumer<String> joinCode) {
        MinecraftCompat.setClipboard(client, code);
        joinCode.accept(code);
        status.accept("Hosting with code " + code + ".");
    }

    public void beginJoinFlow(Minecraft client, String code, Consumer<String> status) {
        // Normalized before it is checked: " ab12cd " becomes "AB12CD" and passes the pattern,
        // while "AB12C" and "AB-12C" are refused without a backend call.
        String joinCode = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (joinCode.isEmpty()) {
            status.accept("Enter a join code.");
            return;
        }
        if (!joinCode.matches("[A-Z0-9]{6}")) {
            status.accept("A join code is 6 letters or digits.");
            return;
        }
        status.accept("Looking up " + joinCode + "...");
        joinSession(client, backendClient.resolveJoinCode(client.getUser(), joinCode), status);
    }

    public void beginJoinFriendFlow(Minecraft client, String sessionId, String playerName, Consumer<String> status) {
        status.accept("Joining " + playerName + "'s world...");
        joinSession(client, backendClient.resolveSession(client.getUser(), sessionId), status);
    }

    private static void joinSession(Minecraft client, CompletableFuture<BackendClient.SessionResult> lookup, Consumer<String> status) {
        // Both outcomes run on the client thread, because they update status text and switch
        // screens.
        lookup.whenComplete((session, throwable) -> client.execute(() -> {
            if (throwable != null) {
                status.accept("Failed to join world: " + errorMessage(throwable));
                return;
            }
            status.accept("Joining " + session.hostPlayerName() + "'s world...");
            join(client, new ServerData(RELAY_SERVER_NAME, session.address(), ServerData.Type.OTHER));
        }));
    }

    public void beginJoinServerFlow(Minecraft client, String name, String address, Consumer<String> status) {
        // A null or blank name falls back to the address as the label.
        String serverName = name == null || name.isBlank() ? address : name;
        status.accept("Joining " + serverName + "...");
        join(client, new ServerData(serverName, address, ServerData.Type.OTHER));
    }

    /**
     * The multiplayer screen is opened first: joining needs a screen that has been set up.
     */
    private static void join(Minecraft client, ServerData data) {
        // The current screen becomes the parent of the multiplayer screen.
        JoinMultiplayerScreen screen = new JoinMultiplayerScreen(MinecraftCompat.screen(client));
        MinecraftCompat.setScreen(client, screen);
        MinecraftCompat.joinServer(screen, data);
    }

    /**
     * Keeps the hosted session alive, and ends it once the world has closed.
     */
    public void tick(Minecraft client) {
        ActiveInvite invite = activeInvite;
        if (invite == null) {
            return;
        }
        if (client.getSingleplayerServer() == null) {
            // Cleared before the end call, so the end request is sent only once and presence stops
            // carrying the session.
            activeInvite = null;
            backendClient.endSession(client.getUser(), invite.sessionId()).exceptionally(WorldSessionController::logFailure);
        } else if (++ticks % KEEP_ALIVE_TICKS == 0) {
            backendClient.keepSessionAlive(client.getUser(), invite.sessionId()).exceptionally(WorldSessionController::logFailure);
        }
    }

    /**
     * The world's LAN port, after opening it to LAN on a free port if it is not open yet; -1 when
     * that fails.
     */
    static int lanPort(Minecraft client, IntegratedServer server) {
        // A world that is already published keeps its existing port.
        if (server.isPublished()) {
            return server.getPort();
        }
        int port;
        // Binding port 0 gets a free port from the operating system. The probe closes before the
        // world publishes on that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
        return MinecraftCompat.publishLan(server, MinecraftCompat.gameMode(client).getPlayerMode(), port) ? port : -1;
    }

    static String errorMessage(Throwable throwable) {
        // A failure reported through a future arrives wrapped in CompletionException; its cause's
        // message is what the user sees.
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        // Shows "Error" when there is no message to show.
        return root.getMessage() == null ? "Error" : root.getMessage();
    }

    private static Void logFailure(Throwable throwable) {
        FriendMod.LOGGER.warn("Failed to update the hosted session: {}", errorMessage(throwable));
        return null;
    }
}
