/*
 * Drives BackendClient end to end against a fresh in-process BackendServer, which is started on a
 * free loopback port before each test and stopped after it. Each test works through one area:
 * friend requests and presence, queued direct messages, groups, hosted world sessions and join
 * codes, and the media proxy. The get helper joins successful futures, and the error helper
 * returns the message of a failed call. JUnit makes a new instance per test, so Alice, Bob and
 * Carol get new random ids each time. Before every test all three are marked online on no server,
 * so they are known to the backend but have no friendships.
 */
package px86.friendmod.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.User;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import friendbackend.BackendServer;

class BackendClientTest {
    private final BackendClient client = new BackendClient();
    /**
     * The backend keys players by lowercased name, which lets the later calls naming "alice" and
     * "carol" reach these players.
     */
    private final User alice = new User("Alice", UUID.randomUUID());
    private final User bob = new User("Bob", UUID.randomUUID());
    private final User carol = new User("Carol", UUID.randomUUID());
    private BackendServer backend;

    @BeforeEach
    void startBackend() throws IOException {
        // Port 0 lets the system pick a free port, and the null data file leaves news and featured
        // servers empty; the property then puts that port into the backend URL.
        backend = BackendServer.start(0, null);
        System.setProperty("friendmod.backend.url", "http://127.0.0.1:" + backend.port());
        // A first presence call registers each player; a friend request to a player the backend
        // has never seen fails as unknown.
        for (User user : List.of(alice, bob, carol)) {
            online(user, null);
        }
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void requestsAndFriendship() {
        assertEquals("Unknown player Nobody", error(client.sendFriendRequest(alice, "Nobody")));
        // The lookup ignores case, so "alice" sent by Alice resolves to herself and is refused as
        // such, not as unknown.
        assertEquals("You can't add yourself", error(client.sendFriendRequest(alice, "alice")));
        get(client.sendFriendRequest(alice, "Bob"));
        // The pending check runs in both directions, so Bob can't answer Alice's open request with
        // a request of his own.
        assertEquals("A friend request with Alice is already pending", error(client.sendFriendRequest(bob, "Alice")));
        List<BackendClient.FriendRequestResult> requests = get(client.getFriendRequests(bob));
        assertEquals("Alice", requests.get(0).fromPlayerName());
        get(client.respondToFriendRequest(bob, requests.get(0).requestId(), true));
        assertEquals("You're already friends with Bob", error(client.sendFriendRequest(alice, "Bob")));

        // Alice and Bob are on different servers, so Bob sees her status and server address but no
        // position.
        online(alice, "hub.example");
        online(bob, "other.example");
        BackendClient.FriendResult seenByBob = get(client.getFriends(bob)).get(0);
        assertEquals("Alice", seenByBob.playerName());
        assertEquals("online", seenByBob.status());
        assertEquals("hub.example", seenByBob.currentServerAddress());
        assertNull(seenByBob.posX());
        // Addresses are compared ignoring case, so "HUB.example" counts as the same server and
        // Alice's position is shared: posX is the 12.5 sent by online.
        online(bob, "HUB.example");
        assertEquals(12.5, get(client.getFriends(bob)).get(0).posX());

        get(client.sendFriendRequest(carol, "Alice"));
        get(client.respondToFriendRequest(alice, get(client.getFriendRequests(alice)).get(0).requestId(), false));
        assertEquals(List.of("Bob"), get(client.getFriends(alice)).stream().map(BackendClient.FriendResult::playerName).toList());
        get(client.unfriend(bob, "Alice"));
        assertTrue(get(client.getFriends(alice)).isEmpty());
        assertEquals("Alice is not your friend", error(client.sendChatMessage(bob, "Alice", "hi")));
    }

    @Test
    void queuedDelivery() {
        befriend(alice, bob);
        get(client.sendPresence(bob, new BackendClient.PresenceUpdate("invisible", null, null, null, null, null, null, null)));
        assertEquals("offline", get(client.getFriends(alice)).get(0).status());

        BackendClient.ChatMessageResult sent = get(client.sendChatMessage(alice, "Bob", "are you there?"));
        // A direct message to a friend who shows offline is queued, and it has no dispatch time
        // until the recipient comes online.
        assertTrue(sent.queued());
        assertNull(sent.dispatchAt());
        // The recipient is not shown undispatched messages, but the sender sees her own, so the
        // same conversation has 0 entries for Bob and 1 for Alice.
        assertTrue(get(client.getChatMessages(bob, "Alice")).isEmpty());
        assertEquals(1, get(client.getChatMessages(alice, "Bob")).size());

        // Bob's next presence update dispatches everything queued for him, keeping the message id
        // and setting the dispatch time.
        online(bob, null);
        BackendClient.ChatMessageResult received = get(client.getChatMessages(bob, "Alice")).get(0);
        assertEquals(sent.messageId(), received.messageId());
        assertEquals("are you there?", received.message());
        assertFalse(received.queued());
        assertTrue(received.dispatchAt() != null);
        // Bob is now visible, so a new message is delivered at once.
        assertFalse(get(client.sendChatMessage(alice, "Bob", "hi")).queued());
    }

    @Test
    void groups() {
        befriend(alice, bob);
        befriend(alice, carol);
        // The member check fails at Dave, so no group is made.
        assertEquals("Dave is not your friend", error(client.createGroup(alice, null, List.of("Bob", "Dave"))));
        BackendClient.GroupResult group = get(client.createGroup(alice, null, List.of("Bob")));
        // With no name given, the group is named from its members joined by ", ", with the creator
        // first.
        assertEquals("Alice, Bob", group.name());
        // The player who adds a member must be friends with that member; Bob and Carol never
        // became friends.
        assertEquals("Carol is not your friend", error(client.addGroupMember(bob, group.groupId(), "Carol")));
        // The member is stored under the player's own spelling, "Carol", even though the request
        // used "carol".
        assertEquals(List.of("Alice", "Bob", "Carol"), get(client.addGroupMember(alice, group.groupId(), "carol")).memberNames());

        get(client.sendGroupMessage(bob, group.groupId(), "hello all"));
        BackendClient.ChatMessageResult invite = get(client.sendGroupServerInvite(carol, group.groupId(), "Hub", "hub.example"));
        // A group message carries the group id where a direct message carries the recipient's
        // name.
        assertEquals(group.groupId(), invite.toPlayerName());
        // Group messages come back in the order they were sent, so the text comes before Carol's
        // invite.
        List<BackendClient.ChatMessageResult> messages = get(client.getGroupMessages(alice, group.groupId()));
        assertEquals("hello all", messages.get(0).message());
        assertEquals("server", messages.get(1).invite().inviteType());
        assertEquals("hub.example", messages.get(1).invite().serverAddress());

        get(client.leaveGroup(bob, group.groupId()));
        assertTrue(get(client.getGroups(bob)).isEmpty());
        assertEquals("You're not in that group", error(client.getGroupMessages(bob, group.groupId())));
        assertEquals(List.of("Alice", "Carol"), get(client.getGroups(carol)).get(0).memberNames());
    }

    @Test
    void sessionsAndCodes() {
        befriend(alice, bob);
        BackendClient.SessionResult session = get(client.registerSession(alice, "127.0.0.1:25570", "Island"));
        // Join codes are six characters from upper-case letters and digits.
        assertTrue(session.joinCode().matches("[A-Z0-9]{6}"));
        // A new code is redrawn if it clashes with a live session, so two hosts never share one.
        assertNotEquals(session.joinCode(), get(client.registerSession(bob, "127.0.0.1:25571", "Other")).joinCode());

        // While Alice hosts, Bob's friend list carries her session's code, address and host name.
        BackendClient.FriendResult host = get(client.getFriends(bob)).get(0);
        assertEquals(session.joinCode(), host.currentWorldJoinCode());
        assertEquals("127.0.0.1:25570", host.currentWorldAddress());
        assertEquals("Alice", host.currentWorldHost());
        assertEquals("127.0.0.1:25570", get(client.resolveSession(bob, session.sessionId())).address());
        // Only the host or the host's friends can resolve a session by id, and Carol is not
        // Alice's friend.
        assertEquals("That world is no longer hosted", error(client.resolveSession(carol, session.sessionId())));
        // Resolving a join code needs no friendship and ignores case.
        assertEquals("Alice", get(client.resolveJoinCode(carol, session.joinCode().toLowerCase())).hostPlayerName());

        BackendClient.ChatInviteResult invite = get(client.sendWorldInvite(alice, "Bob", session.sessionId())).invite();
        assertEquals("world", invite.inviteType());
        assertEquals(session.joinCode(), invite.joinCode());
        get(client.keepSessionAlive(alice, session.sessionId()));
        // Only the host can end or keep alive a session; to anyone else the session is reported as
        // unknown.
        assertEquals("Unknown session", error(client.endSession(bob, session.sessionId())));
        get(client.endSession(alice, session.sessionId()));
        // Once the session ends, its code stops resolving and the friend list drops the world
        // fields.
        assertEquals("Unknown join code", error(client.resolveJoinCode(bob, session.joinCode())));
        assertNull(get(client.getFriends(bob)).get(0).currentWorldJoinCode());
    }

    @Test
    void mediaProxy() throws Exception {
        // A 2x2 PNG is served for any path, and a video pack is served for paths ending in ".fmv".
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // The pack header holds the magic, then width 4, height 3, 500 ms per frame and 12 frames;
        // each frame is a length of 1 followed by its index as a single byte.
        out.write("FMVIDEO1".getBytes(StandardCharsets.US_ASCII));
        for (int value : new int[] {4, 3, 500, 12}) {
            out.writeInt(value);
        }
        for (int frame = 0; frame < 12; frame++) {
            out.writeInt(1);
            out.write(frame);
        }
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // The served content type is plain octet-stream for the video, so the backend has to
            // recognise the pack by its leading magic.
            boolean video = exchange.getRequestURI().getPath().endsWith(".fmv");
            byte[] body = video ? pack.toByteArray() : png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", video ? "application/octet-stream" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            befriend(alice, bob);
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            BackendClient.ChatMediaResult image1 = get(client.sendChatMessage(alice, "Bob", "look " + base + "/pic.png")).media();
            assertEquals("image", image1.kind());
            // The proxy URL is built from the Host header of the call to the backend, so it points
            // at the backend's own port.
            assertTrue(image1.proxyUrl().startsWith("http://127.0.0.1:" + backend.port() + "/chat/media/"));
            BackendClient.MediaDownload still = client.downloadMedia(image1.proxyUrl());
            assertEquals("image/png", still.contentType());
            assertArrayEquals(png.toByteArray(), still.body());
            // A still image is returned whole, without any stream headers.
            assertFalse(still.stream());

            BackendClient.ChatMediaResult clip = get(client.sendChatMessage(alice, "Bob", base + "/clip.fmv")).media();
            assertEquals("video", clip.kind());
            BackendClient.MediaDownload first = client.downloadMedia(clip.proxyUrl());
            // The backend relabels the pack with its own video type even though the file server
            // sent octet-stream.
            assertEquals("application/x-friendmod-video", first.contentType());
            assertTrue(first.stream());
            // 12 frames of 500 ms give 6000 ms, which is more than one 2000 ms chunk, so the pack
            // is streamed in ceil(6000/2000) = 3 chunks.
            assertEquals(2000, first.chunkMs());
            assertEquals(6000, first.durationMs());
            // The first download is chunk 0 by default; frame i falls in chunk i*500/2000, so
            // chunk 0 holds frames 0 to 3.
            assertArrayEquals(new byte[] {0, 1, 2, 3}, frames(first.body()));
            // Chunk 2 holds the frames 8*500/2000 = 2 through 11*500/2000 = 2, which are 8 to 11.
            assertArrayEquals(new byte[] {8, 9, 10, 11}, frames(client.downloadMediaChunk(clip.proxyUrl(), 2)));
            // The file server answers this link with PNG bytes, but the kind is taken from the
            // lowercased link ending, so ".GIF" still counts as animated.
            assertTrue(get(client.sendChatMessage(alice, "Bob", base + "/fun.GIF")).media().animated());
        } finally {
            files.stop(0);
        }
    }

    /** The one-byte frames of a pack, after checking its header. */
    private static byte[] frames(byte[] pack) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack));
        assertEquals("FMVIDEO1", new String(in.readNBytes(8), StandardCharsets.US_ASCII));
        assertEquals(4, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(500, in.readInt());
        // The count is that of the chunk being checked, not of the whole pack: 4 here.
        byte[] frames = new byte[in.readInt()];
        for (int index = 0; index < frames.length; index++) {
            assertEquals(1, in.readInt());
            frames[index] = in.readByte();
        }
        return frames;
    }

    /**
     * Reports the player online, with the "Hub" server name and the given address, in the
     * overworld at 12.5, 64, -3. Friends on the same server see that position.
     */
    private void online(User user, String serverAddress) {
        get(client.sendPresence(user, new BackendClient.PresenceUpdate("online", "Hub", serverAddress, null,
                "minecraft:overworld", 12.5, 64.0, -3.0)));
    }

    /**
     * Accepts the first pending request of the player who receives it, so that player must have no
     * other request waiting.
     */
    private void befriend(User from, User to) {
        get(client.sendFriendRequest(from, to.getName()));
        get(client.respondToFriendRequest(to, get(client.getFriendRequests(to)).get(0).requestId(), true));
    }

    private static <T> T get(CompletableFuture<T> future) {
        // A failed call makes join throw, which fails the test.
        return future.join();
    }

    /** The failure of a call, which must be the server's BackendException itself, not a wrapper. */
    private static String error(CompletableFuture<?> future) {
        // Handle turns the outcome into a value so that join doesn't throw. A successful call
        // yields null, which then fails the instance check.
        Throwable failure = future.handle((value, throwable) -> throwable).join();
        assertInstanceOf(BackendClient.BackendException.class, failure);
        return failure.getMessage();
    }
}
