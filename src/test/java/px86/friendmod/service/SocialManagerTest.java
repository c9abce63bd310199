/*
 * Tests SocialManager on three things. The first is how server addresses are normalised and
 * matched against featured servers. The second is that settings written by one manager are read
 * back by a new one. The last is the background polling that raises toasts and sets the unread and
 * attention flags. In the polling test, the other players act through a BackendClient sharing the
 * same backend, while Alice is the game started by TestGame.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;

import org.junit.jupiter.api.Test;

import px86.friendmod.TestGame;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.compat.MinecraftCompat;

class SocialManagerTest {
    private final BackendClient backend = new BackendClient();

    @Test
    void serverAddressesMatchWhateverTheSpelling() {
        // Surrounding spaces, case, a trailing dot and the default port 25565 are dropped, while
        // any other port is kept.
        assertEquals("play.example.com", SocialManager.normalizeServerAddress(" Play.Example.COM.:25565 "));
        assertEquals("play.example.com:25566", SocialManager.normalizeServerAddress("play.example.com:25566"));
        // A null address gives an empty string, not null.
        assertEquals("", SocialManager.normalizeServerAddress(null));
        SocialManager manager = new SocialManager(backend);
        manager.rememberFeaturedServers(List.of(new BackendClient.FeaturedServerResult("Hub", "hub.example.com")));
        // Featured addresses are compared after normalising, so the default port matches but port
        // 25566 does not.
        assertTrue(manager.isFeaturedJoinAddress("HUB.example.com:25565"));
        assertFalse(manager.isFeaturedJoinAddress("hub.example.com:25566"));
    }

    @Test
    void settingsAreKeptAcrossARestart() throws Exception {
        // Each run uses a new temporary directory for Dana's game.
        new Minecraft("Dana", Files.createTempDirectory("friendmod-Dana").toFile());
        SocialManager first = new SocialManager(backend);
        // After one toggle each, the restarted manager is expected to hide friend and featured
        // servers and to share waypoints.
        first.toggleShowFriendServers();
        first.toggleShowFeaturedServers();
        first.toggleShareFriendWaypoints();
        first.setPresenceMode(SocialManager.PresenceMode.AWAY);
        first.markNewsSeen("news-1");

        SocialManager restarted = new SocialManager(backend);
        assertFalse(restarted.showFriendServers());
        assertFalse(restarted.showFeaturedServers());
        assertTrue(restarted.shareFriendWaypoints());
        // Featured servers are hidden, so the button offers to show them.
        assertEquals("Show Featured", restarted.featuredServerVisibilityButtonLabel().getString());
        assertEquals(SocialManager.PresenceMode.AWAY, restarted.currentPresenceMode());
        assertTrue(restarted.hasSeenNews("news-1"));
        assertFalse(restarted.hasSeenNews("news-2"));
    }

    @Test
    void pollingRaisesToastsUnreadAndAttentionButNotForTheOpenConversation() throws Exception {
        BackendServer server = TestGame.backend(null);
        try {
            User bob = new User("Bob", UUID.randomUUID());
            User carol = new User("Carol", UUID.randomUUID());
            online(bob);
            online(carol);
            Minecraft alice = TestGame.start("Alice");
            SocialManager social = FriendModServices.socialManager();
            // Alice's first tick makes her known; requests then arrive with the next poll.
            alice.tick();
            // Bob's request fails as an unknown player until Alice's presence reaches the backend,
            // so it is retried each wait.
            TestGame.until(alice, () -> backend.sendFriendRequest(bob, "Alice").handle((ok, error) -> error == null).join());
            backend.sendFriendRequest(carol, "Alice").join();
            TestGame.until(alice, () -> toasts(alice).contains("From Bob")
                    && toasts(alice).contains("From Carol"));
            assertTrue(social.hasFriendsButtonAttention());
            // Accepting both requests makes Bob and Carol friends, so their chat messages can
            // reach Alice.
            for (BackendClient.FriendRequestResult request : social.getFriendRequests(alice).join()) {
                social.respondToFriendRequest(alice, request.requestId(), true).join();
            }

            online(bob);
            backend.sendChatMessage(bob, "Alice", "first message").join();
            TestGame.until(alice, () -> toasts(alice).contains("first message"));
            // Unread state is keyed by name without regard to case, so "bob" finds Bob's message.
            assertTrue(social.hasUnreadMessages("bob"));
            assertFalse(social.hasUnreadMessages("Carol"));
            assertTrue(social.hasFriendsButtonAttention());
            // Marking read also clears the friends button attention, because no request or unread
            // message remains.
            social.markConversationRead("BOB", social.getChatMessages(alice, "Bob").join());
            assertFalse(social.hasUnreadMessages("Bob"));
            assertFalse(social.hasFriendsButtonAttention());

            // Half a poll later, so the next poll comes before the screen's own refresh.
            for (int tick = 0; tick < 50; tick++) {
                alice.tick();
            }
            // Opens the social screen and then Bob's conversation in its sidebar.
            MinecraftCompat.setScreen(alice, new FriendModSocialScreen(MinecraftCompat.screen(alice)));
            TestGame.until(alice, () -> sidebarRow(alice, "Bob") != null);
            GuiGraphicsExtractor.DrawnText bobRow = sidebarRow(alice, "Bob");
            alice.click(bobRow.x() + 2, bobRow.y() + 2);
            TestGame.untilShown(alice, "first message");
            online(bob);
            online(carol);
            // Carol's toast below proves a poll has run since Bob's message was sent, so the
            // missing Bob toast shows that the open conversation was skipped.
            backend.sendChatMessage(bob, "Alice", "second message").join();
            backend.sendChatMessage(carol, "Alice", "from carol").join();
            TestGame.until(alice, () -> toasts(alice).contains("from carol"));
            assertEquals("bob", ((FriendModSocialScreen) MinecraftCompat.screen(alice)).viewedConversationKey().toLowerCase());
            assertFalse(toasts(alice).contains("second message"));
            assertFalse(social.hasUnreadMessages("Bob"));
            assertTrue(social.hasUnreadMessages("Carol"));
        } finally {
            server.stop();
        }
    }

    private void online(User user) {
        backend.sendPresence(user, new BackendClient.PresenceUpdate("online", null, null, null, null, null, null, null)).join();
    }

    private static GuiGraphicsExtractor.DrawnText sidebarRow(Minecraft client, String name) {
        // Only texts drawn left of x 168 count as the sidebar; null means the name isn't drawn
        // there yet.
        return client.render().texts().stream()
                .filter(text -> text.text().equals(name) && text.x() < 168).findFirst().orElse(null);
    }

    /** The texts of the toasts on show, drawn on their own. */
    private static String toasts(Minecraft client) {
        // Draws every visible toast into its own extractor, apart from the screen, and joins their
        // texts with line breaks so one contains check covers all toasts.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        for (Toast toast : client.gui.toastManager().visibleToasts()) {
            toast.extractRenderState(graphics, client.font, 0);
        }
        return graphics.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).collect(Collectors.joining("\n"));
    }
}
