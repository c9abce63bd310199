/*
 * Tests ChatVideoPlayer without the chat screen. pack builds frame packs in memory whose frame i
 * has colour i at pixel (0,0), so reading that pixel from the current texture tells which frame is
 * shown. The tests cover parse refusing malformed packs, seeking and timed playback, the rule that
 * starting one player pauses another, and parseStream fetching a later chunk through a real
 * backend's media proxy. Each client writes into a JUnit temporary directory.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import friendbackend.BackendServer;
import px86.friendmod.service.BackendClient;

class ChatVideoPlayerTest {
    /**
     * The texture id attached by the tests; close is expected to unregister it again.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("friendmod", "chat_media/test_video");

    @TempDir
    File gameDirectory;

    /** A 2x2 pack whose frame i is filled with colour i. */
    private static byte[] pack(int frameMs, int frameCount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: eight magic bytes, then width, height, frame duration in ms and frame count as
        // big-endian ints, then each frame as a byte length followed by its PNG.
        out.writeBytes("FMVIDEO1");
        out.writeInt(2);
        out.writeInt(2);
        out.writeInt(frameMs);
        out.writeInt(frameCount);
        for (int index = 0; index < frameCount; index++) {
            BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
            // The frame index itself is stored as the colour, so up to 0xFFFFFF frames stay
            // distinguishable.
            image.setRGB(0, 0, index);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        return bytes.toByteArray();
    }

    /**
     * The pixel read here equals the current frame's index, because pack paints index i into frame
     * i.
     */
    private static int shownFrame(Minecraft client, ChatVideoPlayer video) {
        Identifier id = video.currentFrameTexture(client);
        return ((DynamicTexture) client.getTextureManager().getTexture(id)).getPixels().getPixel(0, 0) & 0xFFFFFF;
    }

    @Test
    void malformedPacksAreRejected() throws Exception {
        byte[] good = pack(40, 2);
        byte[] badMagic = good.clone();
        // Byte 7 is the last of the eight magic bytes, which turns "FMVIDEO1" into "FMVIDEO2".
        badMagic[7] = '2';
        assertNull(ChatVideoPlayer.parse(badMagic));
        // Dropping the final byte cuts the last PNG short of its declared length.
        assertNull(ChatVideoPlayer.parse(Arrays.copyOf(good, good.length - 1)));
        assertNull(ChatVideoPlayer.parse(pack(40, 0)));
        assertEquals(2, ChatVideoPlayer.parse(good).width());
    }

    @Test
    void framesFollowPlaybackTimeAndSeek() throws Exception {
        Minecraft client = new Minecraft("Alice", gameDirectory);
        // Four frames of 40 ms give a 160 ms clip.
        ChatVideoPlayer video = ChatVideoPlayer.parse(pack(40, 4));
        video.attachTexture(client, TEXTURE, "test");
        assertEquals(0, shownFrame(client, video));

        // 0.6 of 160 ms is 96 ms, and 96 / 40 rounds down to frame 2.
        video.seekToRatio(client, 0.6);
        assertEquals(0.6f, video.progress(), 0.001f);
        assertEquals(2, shownFrame(client, video));

        video.play(client);
        // 250 ms is more than the 64 ms left after 96 ms, so playback ends on frame 3 with
        // progress 1.0 and stops.
        Thread.sleep(250);
        assertEquals(3, shownFrame(client, video));
        assertEquals(1.0f, video.progress());
        assertFalse(video.playing());

        // Played again from its end, it starts over; looping, it plays past its end.
        video.setLooping(true);
        video.play(client);
        assertTrue(video.progress() < 0.5f);
        // 250 ms is longer than the whole 160 ms clip, so it can only still be playing because it
        // loops.
        Thread.sleep(250);
        assertTrue(video.playing());
        video.close(client);
        assertNull(client.getTextureManager().getTexture(TEXTURE));
    }

    @Test
    void onlyOneVideoPlays() throws Exception {
        Minecraft client = new Minecraft("Alice", gameDirectory);
        // With 1000 ms frames, neither clip can end during the test and stop on its own.
        ChatVideoPlayer first = ChatVideoPlayer.parse(pack(1000, 2));
        ChatVideoPlayer second = ChatVideoPlayer.parse(pack(1000, 2));
        first.play(client);
        // toggle starts the paused second player, which has to pause the first.
        second.toggle(client);
        assertFalse(first.playing());
        assertTrue(second.playing());
        ChatVideoPlayer.pauseActive();
        assertFalse(second.playing());
    }

    @Test
    void laterChunksComeThroughTheBackend() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Eight frames of 500 ms make a 4000 ms clip.
        byte[] clip = pack(500, 8);
        files.createContext("/clip.fmv", exchange -> {
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        files.start();
        BackendServer backend = BackendServer.start(0, null);
        try {
            System.setProperty("friendmod.backend.url", "http://127.0.0.1:" + backend.port());
            BackendClient backendClient = new BackendClient();
            User alice = new User("Alice", UUID.randomUUID());
            User bob = new User("Bob", UUID.randomUUID());
            backendClient.getFriends(bob).join();
            backendClient.sendFriendRequest(alice, "Bob").join();
            backendClient.respondToFriendRequest(bob, backendClient.getFriendRequests(bob).join().get(0).requestId(), true).join();
            String link = "http://127.0.0.1:" + files.getAddress().getPort() + "/clip.fmv";
            // The backend's answer to the chat message carries a media proxy URL for the link, and
            // the clip is fetched through that URL.
            String proxyUrl = backendClient.sendChatMessage(alice, "Bob", link).join().media().proxyUrl();

            BackendClient.MediaDownload download = backendClient.downloadMedia(proxyUrl);
            // The download body supplies the first chunk; the proxy URL and client let the player
            // fetch later chunks on demand.
            ChatVideoPlayer video = ChatVideoPlayer.parseStream(download.body(), download.durationMs(), download.chunkMs(), proxyUrl, backendClient);
            Minecraft client = new Minecraft("Bob", gameDirectory);
            video.attachTexture(client, TEXTURE, "test");
            // 0.9 of 4000 ms is 3600 ms: frame 7, which only chunk 1 holds.
            video.seekToRatio(client, 0.9);
            // Polls for up to five seconds, because the needed chunk arrives from the backend
            // after the seek returns.
            long deadline = System.currentTimeMillis() + 5000;
            while (shownFrame(client, video) != 7 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(7, shownFrame(client, video));
        } finally {
            backend.stop();
            files.stop(0);
        }
    }
}
