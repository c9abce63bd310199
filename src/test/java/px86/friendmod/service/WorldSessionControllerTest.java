/*
 * Drives the world-session features through the test game. It covers hosting a singleplayer world
 * and sharing its join code, the join-code screen, joining a friend from invite cards or the Join
 * button, and opening a world to Bedrock LAN. Each test starts its own backend, and stopBackend
 * stops it afterwards. Screen actions go through TestGame's click and wait helpers. The sessions
 * controller is read for the active invite, and backendClient plays the friend directly against
 * the backend.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.TestGame.click;
import static px86.friendmod.TestGame.shown;
import static px86.friendmod.TestGame.until;
import static px86.friendmod.TestGame.untilShown;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import px86.friendmod.TestGame;
import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.compat.MinecraftCompat;

class WorldSessionControllerTest {
    private final BackendClient backendClient = new BackendClient();
    private final WorldSessionController sessions = FriendModServices.worldSessionController();
    private BackendServer backend;

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void hostSharesTheCodeWithFriendsUntilTheWorldCloses() throws Exception {
        backend = TestGame.backend(null);
        Minecraft alice = TestGame.start("Alice");
        User bob = TestGame.befriend(alice, "Bob", null, null);
        alice.openSingleplayerWorld("Alice World");
        MinecraftCompat.setScreen(alice, new FriendModHomeScreen());
        click(alice, "Host World");
        // Hosting finishes on its own schedule, so the test waits for the invite before reading
        // its code.
        until(alice, () -> sessions.activeInvite() != null);
        String code = sessions.activeInvite().joinCode();
        assertTrue(code.matches("[A-Z0-9]{6}"), code);
        untilShown(alice, code);
        // The new code is both drawn on screen and copied to the clipboard.
        assertEquals(code, alice.keyboardHandler.getClipboard());
        BackendClient.FriendResult hostSeen = backendClient.getFriends(bob).join().get(0);
        assertEquals(code, hostSeen.currentWorldJoinCode());
        // The backend lists the hosted world to friend Bob at the loopback address and the
        // integrated server's port.
        assertEquals("127.0.0.1:" + alice.getSingleplayerServer().getPort(), hostSeen.currentWorldAddress());

        // The social screen invites Bob to the hosted world.
        MinecraftCompat.setScreen(alice, new FriendModSocialScreen(MinecraftCompat.screen(alice)));
        selectFriend(alice, "Bob");
        // "Unfriend" shows that Bob's panel is open before Invite is clicked.
        untilShown(alice, "Unfriend");
        click(alice, "Invite");
        until(alice, () -> !backendClient.getChatMessages(bob, "Alice").join().isEmpty());
        assertEquals(code, backendClient.getChatMessages(bob, "Alice").join().get(0).invite().joinCode());

        alice.disconnect();
        until(alice, () -> sessions.activeInvite() == null);
        // Ending the session is also waited on, until the code no longer resolves.
        until(alice, () -> backendClient.resolveJoinCode(bob, code).handle((session, error) -> error != null).join());
    }

    @Test
    void joinCodeScreenJoinsOnlyAKnownCode() throws Exception {
        backend = TestGame.backend(null);
        Minecraft alice = TestGame.start("Alice");
        // Bob hosts without being Alice's friend, since a join code needs no friendship.
        BackendClient.SessionResult session = backendClient.registerSession(new User("Bob", UUID.randomUUID()), "127.0.0.1:25599", "Bob World").join();
        click(alice, "Multiplayer");
        click(alice, "Join Code");
        // A code that isn't six letters or digits is refused on the screen itself.
        enterCode(alice, "ab-1");
        untilShown(alice, "A join code is 6 letters or digits.");
        // Picks a code that differs from the real one: "ZZZZZZ", or "YYYYYY" if the real code
        // happens to be "ZZZZZZ".
        enterCode(alice, session.joinCode().equals("ZZZZZZ") ? "YYYYYY" : "ZZZZZZ");
        untilShown(alice, "Failed to join world: Unknown join code");
        assertNull(alice.getCurrentServer());
        // A lower-case copy of the real code still joins.
        enterCode(alice, session.joinCode().toLowerCase());
        until(alice, () -> alice.getCurrentServer() != null);
        assertEquals("FriendMod Relay", alice.getCurrentServer().name);
        assertEquals("127.0.0.1:25599", alice.getCurrentServer().ip);
        alice.disconnect();
    }

    @Test
    void inviteCardsAndTheJoinButtonJoinTheFriend() throws Exception {
        backend = TestGame.backend(null);
        Minecraft alice = TestGame.start("Alice");
        User bob = TestGame.befriend(alice, "Bob", null, null);
        BackendClient.SessionResult session = backendClient.registerSession(bob, "127.0.0.1:25598", "Bob World").join();
        backendClient.sendWorldInvite(bob, "Alice", session.sessionId()).join();
        // The world invite is sent before the server invite, so card 0 is the world and card 1 is
        // the server; round 2 uses the Join button.
        backendClient.sendServerInvite(bob, "Alice", "Hub", "hub.example").join();
        for (int card = 0; card < 3; card++) {
            // Reopened each round, after the previous round's disconnect.
            MinecraftCompat.setScreen(alice, new FriendModSocialScreen(MinecraftCompat.screen(alice)));
            selectFriend(alice, "Bob");
            if (card < 2) {
                until(alice, () -> texts(alice, "Click to Join").size() == 2);
                // The world invite came first, so its card stands higher.
                GuiGraphicsExtractor.DrawnText join = texts(alice, "Click to Join").stream()
                        .sorted(Comparator.comparingInt(GuiGraphicsExtractor.DrawnText::y)).toList().get(card);
                alice.click(join.x() + 2, join.y() + 2);
            } else {
                untilShown(alice, "Unfriend");
                click(alice, "Join");
            }
            until(alice, () -> alice.getCurrentServer() != null);
            // Only the server invite leads to "hub.example"; the world invite and the Join button
            // both lead to Bob's relay address.
            assertEquals(card == 1 ? "hub.example" : "127.0.0.1:25598", alice.getCurrentServer().ip);
            assertEquals(card == 1 ? "Hub" : "FriendMod Relay", alice.getCurrentServer().name);
            alice.disconnect();
        }
    }

    @Test
    void bedrockLanOpensOnTheLanWorldAndCloses() throws Exception {
        backend = TestGame.backend(null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Finds a free UDP port on loopback and releases it, so the mod can be pointed at it.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        System.setProperty("friendmod.bedrock.port", String.valueOf(port));
        Minecraft alice = TestGame.start("Alice");
        alice.openSingleplayerWorld("Alice World");
        MinecraftCompat.setScreen(alice, new FriendModHomeScreen());
        // Holding the port makes the first attempt fail while the socket is open.
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress(loopback, port))) {
            click(alice, "Open to Bedrock LAN");
            untilShown(alice, "Failed to start Bedrock LAN");
        }
        // The singleplayer world is published to LAN even though the Bedrock step failed.
        assertTrue(alice.getSingleplayerServer().isPublished());
        click(alice, "Open to Bedrock LAN");
        untilShown(alice, "Bedrock LAN open on port " + port + ".");
        assertTrue(shown(alice).contains("Bedrock Port: " + port));
        click(alice, "Close Bedrock LAN");
        untilShown(alice, "Bedrock LAN closed.");
        assertFalse(shown(alice).contains("Bedrock Port"));

        click(alice, "Open to Bedrock LAN");
        untilShown(alice, "Bedrock Port: " + port);
        alice.disconnect();
        // One tick after leaving the world closes the Bedrock LAN, which leaves no active port.
        alice.tick();
        assertNull(FriendModServices.geyserLanController().activeBedrockPort());
    }

    private static void enterCode(Minecraft client, String code) {
        // Focuses the code field, then sends six backspaces (GLFW key 259) to clear a previous
        // entry, which is at most six characters in these tests.
        client.click(320, 160);
        for (int index = 0; index < 6; index++) {
            client.key(259);
        }
        client.type(code);
        click(client, "Join");
    }

    private static void selectFriend(Minecraft client, String name) {
        // Waits until the name is drawn, then clicks the first text drawn with it.
        until(client, () -> !texts(client, name).isEmpty());
        GuiGraphicsExtractor.DrawnText row = texts(client, name).get(0);
        client.click(row.x() + 2, row.y() + 2);
    }

    /** Drawn texts equal to the given one, the sidebar's first. */
    private static List<GuiGraphicsExtractor.DrawnText> texts(Minecraft client, String text) {
        return client.render().texts().stream().filter(drawn -> drawn.text().equals(text)).toList();
    }
}
