/*
 * End-to-end client tests. Each test starts a backend through TestGame, sometimes with a JSON
 * config of featured servers or news, starts a client as a named player and drives it with clicks,
 * key presses and ticks. It then checks the open screen and the drawn text. A separate
 * BackendClient acts as the other players, sending presence, requests and sessions, and reads back
 * the server names they see reported. The backend is stopped after every test, so each test must
 * assign backend first.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.TestGame.click;
import static px86.friendmod.TestGame.shown;
import static px86.friendmod.TestGame.until;
import static px86.friendmod.TestGame.untilShown;

import java.nio.file.Files;
import java.util.UUID;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModNewsScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

class FriendModClientTest {
    /**
     * Talks to the backend as players other than the client's own user.
     */
    private final BackendClient backendClient = new BackendClient();
    private BackendServer backend;

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void titleAndPauseMenusOpenTheFriendScreens() throws Exception {
        backend = TestGame.backend(null);
        Minecraft client = TestGame.start("Alice");
        click(client, "Friends");
        assertInstanceOf(FriendModSocialScreen.class, client.gui.screen());
        // This key press closes the social screen back to the title screen, as the next assertion
        // checks.
        client.key(256);
        assertInstanceOf(TitleScreen.class, client.gui.screen());
        // The title screen's own Friends button is hooked to open the social screen too.
        client.click(320, 196);
        assertInstanceOf(FriendModSocialScreen.class, client.gui.screen());
        client.key(256);

        // A waiting friend request marks the label.
        User bob = new User("Bob", UUID.randomUUID());
        // Bob reports presence first, and the plain label is awaited before his request is sent,
        // so the marked label can be seen to appear.
        backendClient.sendPresence(bob, new BackendClient.PresenceUpdate("online", null, null, null, null, null, null, null)).join();
        until(client, () -> shown(client).contains("Friends"));
        backendClient.sendFriendRequest(bob, "Alice").join();
        // The marker shows once a poll applies the request and pendingRequestCount rises above
        // zero.
        untilShown(client, "* Friends");

        client.openSingleplayerWorld("New World");
        client.key(256);
        assertInstanceOf(PauseScreen.class, client.gui.screen());
        click(client, "FriendMod");
        assertInstanceOf(FriendModHomeScreen.class, client.gui.screen());
        // Closing the home screen returns to the pause screen it was opened from.
        click(client, "Close");
        assertInstanceOf(PauseScreen.class, client.gui.screen());
        // A click at a fixed position on the pause screen opens the same home screen.
        client.click(320, 132);
        assertInstanceOf(FriendModHomeScreen.class, client.gui.screen());
        client.disconnect();
    }

    @Test
    void homePresenceRowCyclesPresence() throws Exception {
        backend = TestGame.backend(null);
        Minecraft client = TestGame.start("Alice");
        var socialManager = FriendModServices.socialManager();
        // Restored at the end, because the mode is saved to the config file in the game directory.
        var before = socialManager.currentPresenceMode();
        MinecraftCompat.setScreen(client, new FriendModHomeScreen());
        client.click(300, 127);
        // One click cycles the mode once, so it must differ from the starting mode.
        assertFalse(before == socialManager.currentPresenceMode());
        untilShown(client, "Status set to " + socialManager.currentPresenceMode().displayLabel() + ".");
        socialManager.setPresenceMode(before);
    }

    @Test
    void multiplayerListShowsFeaturedAndFriendServers() throws Exception {
        backend = TestGame.backend("{\"featuredServers\": [{\"name\": \"Featured One\", \"address\": \"one.example\"},"
                + " {\"name\": \"Featured Two\", \"address\": \"two.example\"}]}");
        Minecraft client = TestGame.start("Alice");
        // "ONE.example:25565" normalizes to the featured "one.example". Hub is where Bob plays.
        Files.writeString(client.gameDirectory.toPath().resolve("servers.txt"), "Old One=ONE.example:25565\nHub=hub.example\n");
        TestGame.befriend(client, "Bob", "Hub", "hub.example");
        TestGame.befriend(client, "Carol", "Elsewhere", "elsewhere.example");

        click(client, "Multiplayer");
        assertInstanceOf(JoinMultiplayerScreen.class, client.gui.screen());
        // Bob's server shows on the saved Hub entry, while Carol's unsaved server gets an entry of
        // its own.
        untilShown(client, "Hub (1 Friend Playing)");
        String list = shown(client);
        assertTrue(list.contains("Featured One") && list.contains("Featured Two"), list);
        assertTrue(list.contains("Elsewhere (1 Friend Playing)"), list);
        // While featured servers are shown, the saved entry at a featured address is absent from
        // the list.
        assertFalse(list.contains("Old One"), list);

        click(client, "Hide Featured");
        until(client, () -> !shown(client).contains("Featured One"));
        assertTrue(shown(client).contains("Old One"));
        click(client, "Show Featured");
        untilShown(client, "Featured Two");
        // Featured One is listed exactly once: splitting on it with limit -1 gives one piece more
        // than the number of occurrences.
        assertEquals(1, shown(client).split("Featured One", -1).length - 1);
    }

    @Test
    void aHostingFriendIsListedAsTheirWorldAndJoined() throws Exception {
        backend = TestGame.backend(null);
        Minecraft carol = TestGame.start("Carol");
        User alice = TestGame.befriend(carol, "Alice", null, null);
        User bob = TestGame.befriend(carol, "Bob", null, null);
        // Alice registers a session at a fixed address, which her friend Carol's list shows as her
        // world.
        backendClient.registerSession(alice, "127.0.0.1:25597", "Alice World").join();
        click(carol, "Multiplayer");
        untilShown(carol, "Alice's World");
        joinListed(carol, "Alice's World");
        // The join goes to the address the session was registered with.
        assertEquals("127.0.0.1:25597", carol.getCurrentServer().ip);
        // Friends see the relay's name, not the list's label.
        until(carol, () -> "FriendMod Relay".equals(backendClient.getFriends(bob).join().get(0).currentServerName()));
        carol.disconnect();
    }

    @Test
    void joiningADecoratedEntrySendsThePlainServerName() throws Exception {
        backend = TestGame.backend(null);
        Minecraft alice = TestGame.start("Alice");
        Files.writeString(alice.gameDirectory.toPath().resolve("servers.txt"), "Creek SMP=creek.example\n");
        User bob = TestGame.befriend(alice, "Bob", "Creek", "creek.example");
        // Creek has a saved entry, while Far Lands is reached only through an entry built for
        // Carol, at an address with a non-default port.
        TestGame.befriend(alice, "Carol", "Far Lands", "farlands.test:25570");
        for (String entry : new String[] {"Creek SMP", "Far Lands"}) {
            click(alice, "Multiplayer");
            untilShown(alice, entry + " (1 Friend Playing)");
            joinListed(alice, entry + " (1 Friend Playing)");
            // Bob's first friend is Alice, and her reported server name must be the plain entry
            // name, without the friend count.
            until(alice, () -> entry.equals(backendClient.getFriends(bob).join().get(0).currentServerName()));
            alice.disconnect();
        }
    }

    /** Clicks the multiplayer list entry drawn with the given name. */
    private static void joinListed(Minecraft client, String name) {
        // Clicks just inside the first drawn text that equals name exactly, then waits until a
        // server connection is set.
        var row = client.render().texts().stream().filter(text -> text.text().equals(name)).findFirst().orElseThrow();
        client.click(row.x() + 2, row.y() + 2);
        until(client, () -> client.getCurrentServer() != null);
    }

    @Test
    void newsOpensOnceOnTheTitleScreen() throws Exception {
        // The second item targets the running mod version and has a random id, so it has not been
        // seen before; its twenty extra lines make it long enough to scroll.
        backend = TestGame.backend("{\"news\": [{\"id\": \"old\", \"version\": \"0.1.0\", \"lines\": [\"Old news\"]},"
                + " {\"id\": \"n-" + UUID.randomUUID() + "\", \"version\": \"" + FriendMod.modVersion() + "\", \"since\": \"today\","
                + " \"lines\": [\"Fresh news\"" + ", \"More\"".repeat(20) + "]}]}");
        Minecraft client = TestGame.start("Alice");
        until(client, () -> client.gui.screen() instanceof FriendModNewsScreen);
        assertTrue(shown(client).contains("Fresh news"));
        client.scroll(320, 180, -3);
        // Scrolling moves the first line out of view.
        assertFalse(shown(client).contains("Fresh news"));
        client.key(256);
        assertInstanceOf(TitleScreen.class, client.gui.screen());
        MinecraftCompat.setScreen(client, new TitleScreen());
        // Twenty ticks on a fresh title screen must not bring the news back, since it opens only
        // once.
        for (int tick = 0; tick < 20; tick++) {
            client.tick();
            Thread.sleep(10);
        }
        assertInstanceOf(TitleScreen.class, client.gui.screen());
    }
}
