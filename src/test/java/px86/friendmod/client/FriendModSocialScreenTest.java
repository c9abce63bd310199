/*
 * UI tests of the friends, chat, request and group screens. Each test starts a fresh backend on a
 * free port and a client logged in as Alice. It sets up other players' presence, requests,
 * messages and groups through BackendClient, then clicks and types in Alice's client and checks
 * both the drawn texts and the backend's state. The row helpers depend on layout: sidebar rows are
 * texts drawn at x 38, and sidebar text lies left of x 168. The SocialManager comes from
 * FriendModServices and is shared, so tests that change its presence mode or option flags restore
 * them in finally blocks.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static px86.friendmod.TestGame.click;
import static px86.friendmod.TestGame.shown;
import static px86.friendmod.TestGame.until;
import static px86.friendmod.TestGame.untilShown;

import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.Blaze3D;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import px86.friendmod.TestGame;
import px86.friendmod.client.ui.UiToggle;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

class FriendModSocialScreenTest {
    private final BackendClient backendClient = new BackendClient();
    /**
     * The shared manager whose presence mode and option flags the tests change and then restore.
     */
    private final SocialManager social = FriendModServices.socialManager();
    private BackendServer backend;
    private Minecraft alice;

    @BeforeEach
    void start() throws Exception {
        // Each test gets its own backend, so friends, requests and groups never carry over between
        // tests.
        backend = TestGame.backend(null);
        alice = TestGame.start("Alice");
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void friendsAreSortedByLatestChatThenGroupsAndTheDropdownSetsPresence() {
        // Saved so the presence mode set through the dropdown is undone even if the test fails.
        SocialManager.PresenceMode before = social.currentPresenceMode();
        try {
            User bob = TestGame.befriend(alice, "Bob", "Hub", "hub.example");
            User carol = TestGame.befriend(alice, "Carol", null, null);
            backendClient.createGroup(bob, "Crew", List.of("Alice")).join();
            click(alice, "Friends");
            // Three rows give six texts, a name followed by its subtitle.
            until(alice, () -> sidebar().size() == 6);
            // Bob sorts above Carol, and the group sorts after both friends, before any chat.
            assertEquals(List.of("Bob", "Playing Hub", "Carol", "Online", "Crew", "2 members"), sidebar());
            // The screen's own refresh picks up Carol's message and moves her first.
            backendClient.sendChatMessage(carol, "Alice", "hi").join();
            until(alice, () -> sidebar().get(0).equals("Carol"));

            alice.click(84, 39);
            // Looked up left of the divider so that the dropdown's entry is clicked and not some
            // other "Away" text.
            DrawnText away = sidebarText("Away");
            alice.click(away.x() + 2, away.y() + 2);
            untilShown(alice, "Status set to Away.");
            // Alice is Bob's only friend, so index 0 is her entry, and it changes once the backend
            // has the new status.
            until(alice, () -> backendClient.getFriends(bob).join().get(0).status().equals("away"));
        } finally {
            social.setPresenceMode(before);
        }
    }

    @Test
    void directChatSendsPendingThenDeliveredAndOpensLinks() {
        User bob = TestGame.befriend(alice, "Bob", null, null);
        openChatWith("Bob");
        click(alice, "Message");
        alice.type("hello");
        alice.key(257);
        // Shown at once as a pending bubble, before the backend answers.
        assertEquals(-6908266, textColor("hello"));
        until(alice, () -> textColor("hello") == -1710619);
        // Reading the conversation from Bob's side shows that the backend stored the message.
        assertEquals("hello", backendClient.getChatMessages(bob, "Alice").join().get(0).message());

        backendClient.sendChatMessage(bob, "Alice", "see https://example.com/page").join();
        untilShown(alice, "https://example.com/page");
        DrawnText link = alice.render().texts().stream().filter(text -> text.text().equals("https://example.com/page"))
                .findFirst().orElseThrow();
        alice.click(link.x() + 2, link.y() + 2);
        // Blaze3D records the last URI it was asked to open, which shows that the click opened the
        // link.
        assertEquals("https://example.com/page", Blaze3D.lastOpenedUri().toString());
    }

    @Test
    void unfriendRemovesTheFriendOnBothSides() {
        User bob = TestGame.befriend(alice, "Bob", null, null);
        openChatWith("Bob");
        click(alice, "Unfriend");
        untilShown(alice, "No friends yet.");
        // Bob's list is empty as well, so the removal reached both players.
        assertTrue(backendClient.getFriends(bob).join().isEmpty());
    }

    @Test
    void requestsAreCountedAcceptedRejectedAndSent() {
        User bob = online("Bob");
        User carol = online("Carol");
        User dave = online("Dave");
        online(alice.getUser());
        backendClient.sendFriendRequest(bob, "Alice").join();
        backendClient.sendFriendRequest(carol, "Alice").join();
        click(alice, "Friends");
        // A line that is exactly "2" is the count of the two pending requests.
        until(alice, () -> shown(alice).lines().anyMatch("2"::equals));

        click(alice, "Add Friends");
        assertInstanceOf(FriendRequestsScreen.class, alice.gui.screen());
        until(alice, () -> shown(alice).contains("Carol"));
        // The x offsets pick a button in each request row; the check below shows that 260 accepts
        // Bob and 320 rejects Carol.
        alice.click(260, sidebarText("Bob").y() + 2);
        until(alice, () -> !shown(alice).contains("Bob"));
        alice.click(320, sidebarText("Carol").y() + 2);
        untilShown(alice, "No pending requests.");
        assertEquals(List.of("Bob"), backendClient.getFriends(alice.getUser()).join().stream()
                .map(BackendClient.FriendResult::playerName).toList());

        click(alice, "Friend name");
        alice.type("Nobody");
        click(alice, "Send Request");
        // The backend refuses a request to a name it does not know, and the screen shows its
        // message.
        untilShown(alice, "Failed to send friend request: Unknown player Nobody");
        click(alice, "Friend name");
        for (int index = 0; index < "Nobody".length(); index++) {
            alice.key(259);
        }
        alice.type("Dave");
        alice.key(257);
        // Polls the backend until the request sent to Dave arrives.
        until(alice, () -> !backendClient.getFriendRequests(dave).join().isEmpty());
        assertEquals("Alice", backendClient.getFriendRequests(dave).join().get(0).fromPlayerName());
    }

    @Test
    void aRequestConfirmationStaysOnceTheListReloads() {
        User bob = online("Bob");
        online(alice.getUser());
        backendClient.sendFriendRequest(bob, "Alice").join();
        // Opens the requests screen directly, with the current screen as its parent.
        MinecraftCompat.setScreen(alice, new FriendRequestsScreen(alice.gui.screen()));
        untilShown(alice, "Bob");
        click(alice, "Accept");
        untilShown(alice, "No pending requests.");
        // The confirmation has to survive the list reloading to empty.
        assertTrue(shown(alice).contains("Friend request accepted."), shown(alice));
    }

    @Test
    void aDraftDoesNotFollowToAnotherConversation() {
        TestGame.befriend(alice, "Bob", null, null);
        TestGame.befriend(alice, "Carol", null, null);
        openChatWith("Carol");
        click(alice, "Message");
        alice.type("draft for Carol");
        assertTrue(shown(alice).contains("draft for Carol"));
        DrawnText bob = sidebarText("Bob");
        alice.click(bob.x() + 2, bob.y() + 2);
        // One tick lets the conversation switch take effect before checking that the draft is
        // gone.
        alice.tick();
        assertFalse(shown(alice).contains("draft for Carol"));
    }

    @Test
    void groupsAreCreatedChattedInAddedToAndLeft() {
        User bob = TestGame.befriend(alice, "Bob", null, null);
        TestGame.befriend(alice, "Carol", null, null);
        TestGame.befriend(alice, "Dave", null, null);
        click(alice, "Friends");
        // Waits until all three friends are listed before building the group.
        until(alice, () -> sidebar().contains("Dave"));

        click(alice, "New Group");
        click(alice, "Members");
        alice.type("Bob");
        DrawnText carolChip = sidebarText("Carol");
        // Clicking Carol's chip adds her alongside the typed name; the group is then listed by its
        // members' names.
        alice.click(carolChip.x(), carolChip.y());
        click(alice, "Create");
        until(alice, () -> sidebar().contains("Alice, Bob, Carol"));

        openChatWith("Alice, Bob, Carol");
        click(alice, "Message");
        alice.type("hi all");
        alice.key(257);
        // Bob's only group is the one just created.
        String groupId = backendClient.getGroups(bob).join().get(0).groupId();
        until(alice, () -> !backendClient.getGroupMessages(bob, groupId).join().isEmpty());
        assertEquals("hi all", backendClient.getGroupMessages(bob, groupId).join().get(0).message());

        click(alice, "Add");
        click(alice, "Player");
        alice.type("Dave");
        click(alice, "Add");
        // Dave's addition shows as four members.
        untilShown(alice, "4 members");
        click(alice, "Leave");
        until(alice, () -> !sidebar().contains("Alice, Bob, Carol"));
        // After Alice leaves, the backend keeps the group for the others without her.
        assertEquals(List.of("Bob", "Carol", "Dave"), backendClient.getGroups(bob).join().get(0).memberNames());
    }

    @Test
    void optionsTogglesActAndAreKept() {
        click(alice, "Friends");
        click(alice, "Options");
        // Flags are captured once the options screen is open, so each toggle click is expected to
        // flip exactly one of them.
        boolean[] before = flags(social);
        try {
            clickToggles();
            // A freshly built manager must show the flipped values too, so the options have to be
            // stored and not only held in memory.
            for (SocialManager manager : List.of(social, new SocialManager(backendClient))) {
                boolean[] now = flags(manager);
                for (int index = 0; index < now.length; index++) {
                    assertEquals(!before[index], now[index]);
                }
            }
        } finally {
            // Clicking every toggle again restores the original values.
            clickToggles();
        }
    }

    private void clickToggles() {
        for (var child : alice.gui.screen().children()) {
            if (child instanceof UiToggle toggle) {
                // The offset (13, 7) lands inside each toggle's area.
                alice.click(toggle.getX() + 13, toggle.getY() + 7);
            }
        }
    }

    private static boolean[] flags(SocialManager manager) {
        // Compared position by position, so the order must stay the same across calls.
        return new boolean[] {manager.showFriendServers(), manager.showFeaturedServers(), manager.shareFriendWaypoints()};
    }

    private User online(String name) {
        return online(new User(name, UUID.randomUUID()));
    }

    private User online(User user) {
        backendClient.sendPresence(user, new BackendClient.PresenceUpdate("online", null, null, null, null, null, null, null)).join();
        return user;
    }

    /** Opens the social screen on the title screen and selects the named row. */
    private void openChatWith(String name) {
        // Opens the social screen only if it is not already shown, so a second call can switch
        // rows on the open screen.
        if (!(alice.gui.screen() instanceof FriendModSocialScreen)) {
            click(alice, "Friends");
        }
        until(alice, () -> sidebar().contains(name));
        DrawnText row = sidebarText(name);
        alice.click(row.x() + 2, row.y() + 2);
        // The header's buttons follow once the conversation has loaded.
        until(alice, () -> shown(alice).contains(name.contains(",") ? "Leave" : "Unfriend"));
    }

    /** The sidebar's row texts, top to bottom: name, then activity or member count. */
    private List<String> sidebar() {
        // Only sidebar row texts are drawn at x 38.
        return alice.render().texts().stream().filter(text -> text.x() == 38).map(DrawnText::text).toList();
    }

    /** The first text drawn left of the divider. */
    private DrawnText sidebarText(String text) {
        // fail throws, so orElseGet never returns a value; the message lists what was drawn.
        return alice.render().texts().stream().filter(drawn -> drawn.text().equals(text) && drawn.x() < 168)
                .findFirst().orElseGet(() -> fail("No " + text + " on the left; the screen shows:\n" + shown(alice)));
    }

    private int textColor(String text) {
        // Returns 0 while the text is not drawn, so an until waiting for a colour simply keeps
        // polling.
        return alice.render().texts().stream().filter(drawn -> drawn.text().equals(text)).findFirst()
                .map(DrawnText::color).orElse(0);
    }
}
