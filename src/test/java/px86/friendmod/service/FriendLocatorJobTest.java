/*
 * Checks that a friend's shared position appears as a waypoint on the player's locator bar only
 * while the friend is on the same server and in the same dimension, and disappears when the friend
 * stops sharing. Bob is played through presence updates sent straight to the backend. After each
 * update, the test waits on the game's tick loop until the waypoint list matches.
 */
package px86.friendmod.service;

import static px86.friendmod.TestGame.until;

import java.util.ArrayList;
import java.util.List;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;

import px86.friendmod.TestGame;

class FriendLocatorJobTest {
    private final BackendClient backendClient = new BackendClient();

    /**
     * Collects the waypoints whose id is the left side, each written as "id at position", so the
     * test can compare them as plain strings.
     */
    private static List<String> waypoints(Minecraft client) {
        List<String> waypoints = new ArrayList<>();
        client.getConnection().getWaypointManager().forEachWaypoint(client.player,
                waypoint -> waypoint.id().ifLeft(id -> waypoints.add(id + " at " + waypoint.position())));
        return waypoints;
    }

    /** The friend's presence on the Hub server, sharing the given dimension and position, or nothing. */
    private void share(User friend, String worldId, Double x, Double y, Double z) {
        backendClient.sendPresence(friend, new BackendClient.PresenceUpdate("online", "Hub", "hub.example", null, worldId, x, y, z)).join();
    }

    @Test
    void friendSharingOnTheSameServerShowsOnTheLocatorBar() throws Exception {
        // Stopped in the finally block so that a failed wait doesn't leave the server running.
        BackendServer backend = TestGame.backend(null);
        try {
            Minecraft client = TestGame.start("Alice");
            User bob = TestGame.befriend(client, "Bob", "Hub", "hub.example");
            client.joinServer(new ServerData("Hub", "hub.example", ServerData.Type.OTHER));
            // The expected position floors each shared coordinate: 10.5 becomes 10, 70.0 becomes
            // 70 and -3.5 becomes -4.
            String shown = bob.getProfileId() + " at 10 70 -4";

            share(bob, "minecraft:overworld", 10.5, 70.0, -3.5);
            until(client, () -> waypoints(client).equals(List.of(shown)));
            // Another dimension of the same server hides the friend.
            share(bob, "minecraft:the_nether", 10.5, 70.0, -3.5);
            until(client, () -> waypoints(client).isEmpty());
            share(bob, "minecraft:overworld", 10.5, 70.0, -3.5);
            until(client, () -> waypoints(client).equals(List.of(shown)));
            // The friend stops sharing.
            share(bob, null, null, null, null);
            until(client, () -> waypoints(client).isEmpty());
            client.disconnect();
        } finally {
            backend.stop();
        }
    }
}
