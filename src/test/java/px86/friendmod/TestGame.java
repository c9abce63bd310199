package px86.friendmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import friendbackend.BackendServer;
import launcher.ConsoleLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;

import px86.friendmod.service.BackendClient;

/**
 * Starts the backend stand-in and the game stand-in as the launcher joins them, and drives the
 * client as a player would.
 */
public final class TestGame {
    private static final BackendClient BACKEND_CLIENT = new BackendClient();

    private TestGame() {}

    /** A backend on a free port, serving the given data file (null for none). */
    public static BackendServer backend(String dataJson) throws IOException {
        Path data = null;
        if (dataJson != null) {
            data = Files.createTempFile("friendmod-data", ".json");
            Files.writeString(data, dataJson);
        }
        BackendServer backend = BackendServer.start(0, data);
        System.setProperty("friendmod.backend.url", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    public static Minecraft start(String playerName) throws Exception {
        return ConsoleLauncher.start(playerName, Files.createTempDirectory("friendmod-" + playerName).toFile());
    }

    /** Ticks and draws until the condition holds, failing after ten seconds. */
    public static void until(Minecraft client, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out; the screen shows:\n" + shown(client));
            }
            client.tick();
            client.render();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The texts of one frame, a line each. */
    public static String shown(Minecraft client) {
        return client.render().texts().stream().map(text -> text.text()).collect(Collectors.joining("\n"));
    }

    public static void untilShown(Minecraft client, String text) {
        until(client, () -> shown(client).contains(text));
    }

    /** Left-clicks the centre of the first active widget whose label is the given text. */
    public static void click(Minecraft client, String label) {
        for (var child : client.gui.screen().children()) {
            if (child instanceof AbstractWidget widget && widget.active && label.equals(widget.getMessage().getString())) {
                client.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                client.tick();
                return;
            }
        }
        fail("No active widget labelled " + label + "; the screen shows:\n" + shown(client));
    }

    /** The named player befriends the client's player and plays on the given server. */
    public static User befriend(Minecraft client, String name, String serverName, String serverAddress) {
        User friend = new User(name, UUID.randomUUID());
        BACKEND_CLIENT.sendPresence(friend, new BackendClient.PresenceUpdate("online", serverName, serverAddress, null, null, null, null, null)).join();
        BACKEND_CLIENT.sendPresence(client.getUser(), new BackendClient.PresenceUpdate("online", null, null, null, null, null, null, null)).join();
        BACKEND_CLIENT.sendFriendRequest(friend, client.getUser().getName()).join();
        String requestId = BACKEND_CLIENT.getFriendRequests(client.getUser()).join().get(0).requestId();
        BACKEND_CLIENT.respondToFriendRequest(client.getUser(), requestId, true).join();
        return friend;
    }
}
