/*
 * Exercises chat media embeds from link to screen. A loopback HTTP server serves a PNG, a
 * two-frame GIF and a frame pack, all built in memory. TestGame starts a backend and Alice's
 * client, and a befriended Bob sends three chat messages that link to those files. The test opens
 * the conversation and waits for each embed by its drawn size. It then checks that the GIF frames
 * hold different pictures and that the PNG link text is no longer drawn, drives the video controls
 * by clicking, and finally checks the error box for a link the server answers with 404.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.TestGame.click;
import static px86.friendmod.TestGame.shown;
import static px86.friendmod.TestGame.until;
import static px86.friendmod.TestGame.untilShown;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.sun.net.httpserver.HttpServer;

import friendbackend.BackendServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import px86.friendmod.TestGame;
import px86.friendmod.service.BackendClient;

class ChatMediaJobTest {
    /**
     * Encodes an all-black image, since a new TYPE_INT_RGB image starts zeroed; the chosen width
     * and height let later checks tell the embeds apart by drawn size.
     */
    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, bytes);
        return bytes.toByteArray();
    }

    /** Two 40x30 frames, red then blue. */
    private static byte[] animatedGif() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Sequence mode writes both frames into one GIF file; only pixel (0,0) of each frame is
        // coloured, and that is the only pixel framePixel reads.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : new int[] {0xFF0000, 0x0000FF}) {
                BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                frame.setRGB(0, 0, color);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /**
     * Rewrites the trailing "_<digits>" of the drawn texture's path to the wanted index, so a path
     * ending "_0" becomes "_1" for frame 1. It then reads pixel (0,0) of that friendmod texture
     * with the alpha byte masked off; the cast assumes a DynamicTexture is registered there.
     */
    private static int framePixel(Minecraft client, GuiGraphicsExtractor.DrawnImage image, int frame) {
        String path = image.texture().path().replaceAll("_\\d+$", "_" + frame);
        return ((DynamicTexture) client.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("friendmod", path))).getPixels().getPixel(0, 0) & 0xFFFFFF;
    }

    /** A one-minute pack of 64x48 frames, a second each: streamed in chunks. */
    private static byte[] video() throws Exception {
        // Header: the magic "FMVIDEO1", then width 64, height 48, 1000 ms per frame and 60 frames
        // as big-endian ints; each frame is a length followed by the same PNG bytes, so 60 × 1000
        // ms gives one minute.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("FMVIDEO1");
        out.writeInt(64);
        out.writeInt(48);
        out.writeInt(1000);
        out.writeInt(60);
        byte[] frame = image("png", 64, 48);
        for (int index = 0; index < 60; index++) {
            out.writeInt(frame.length);
            out.write(frame);
        }
        return bytes.toByteArray();
    }

    /**
     * Polls until an image whose texture name ends in "_video" is drawn, then renders once more
     * and returns it; its position and size anchor every control click below.
     */
    private static GuiGraphicsExtractor.DrawnImage videoFrame(Minecraft client) {
        until(client, () -> client.render().images().stream().anyMatch(image -> image.texture().toString().endsWith("_video")));
        return client.render().images().stream().filter(image -> image.texture().toString().endsWith("_video")).findFirst().orElseThrow();
    }

    @Test
    void imageGifAndVideoEmbedsPlayPauseAndSeek() throws Exception {
        // Only these three paths are served; any other path gets a 404 with no body (length -1),
        // which the broken link at the end relies on.
        Map<String, byte[]> files = Map.of("/pic.png", image("png", 48, 36), "/anim.gif", animatedGif(), "/clip.fmv", video());
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        HttpServer fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fileServer.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        fileServer.start();
        BackendServer backend = TestGame.backend(null);
        try {
            Minecraft client = TestGame.start("Alice");
            User bob = TestGame.befriend(client, "Bob", null, null);
            String base = "http://127.0.0.1:" + fileServer.getAddress().getPort();
            BackendClient backendClient = new BackendClient();
            backendClient.sendChatMessage(bob, "Alice", "look " + base + "/pic.png here").join();
            backendClient.sendChatMessage(bob, "Alice", base + "/anim.gif").join();
            backendClient.sendChatMessage(bob, "Alice", base + "/clip.fmv").join();

            click(client, "Friends");
            untilShown(client, "Bob");
            client.click(60, 64);
            GuiGraphicsExtractor.DrawnImage frame = videoFrame(client);
            // A 48x36 image can only be the PNG embed.
            until(client, () -> client.render().images().stream().anyMatch(image -> image.width() == 48 && image.height() == 36));
            // Each GIF frame keeps its own picture.
            until(client, () -> client.render().images().stream().anyMatch(image -> image.width() == 40));
            // Width 40 picks the GIF among the drawn images.
            GuiGraphicsExtractor.DrawnImage gif = client.render().images().stream().filter(image -> image.width() == 40).findFirst().orElseThrow();
            // Frame 0 was drawn red and frame 1 blue at (0,0), so different pixels show that each
            // frame was decoded into its own texture.
            assertNotEquals(framePixel(client, gif, 0), framePixel(client, gif, 1));
            String chat = shown(client);
            assertTrue(chat.contains("look") && chat.contains("here") && chat.contains("GIF"), chat);
            assertFalse(chat.contains("pic.png"), chat);

            // The frame toggles play; the bar below it seeks; the glyph at its left toggles too.
            int barY = frame.y() + frame.height() + 8;
            // The first click on the frame centre starts playback, which draws "||"; the next
            // click pauses it again.
            client.click(frame.x() + frame.width() / 2.0, frame.y() + frame.height() / 2.0);
            untilShown(client, "||");
            client.click(frame.x() + frame.width() / 2.0, frame.y() + frame.height() / 2.0);
            until(client, () -> !shown(client).contains("||"));
            // Clicks at 0.98 of a bar taken to start 16 pixels in from the frame's left edge and
            // end 2 pixels short of its right edge; with a width of 100, that is frame.x() + 16 +
            // 80.36.
            client.click(frame.x() + 16 + (frame.width() - 18) * 0.98, barY);
            // Clicks the glyph 7 pixels in, at the bar's height, which starts playback from the
            // sought position.
            client.click(frame.x() + 7, barY);
            untilShown(client, "||");
            // Seeked to 0.98 of a minute, it ends within the ten seconds that until waits.
            until(client, () -> !shown(client).contains("||"));

            // A link that can't be fetched shows the error box and keeps the link in the text.
            backendClient.sendChatMessage(bob, "Alice", "broken " + base + "/missing.png").join();
            untilShown(client, "Can't load media");
            assertTrue(shown(client).contains("/missing.png"), shown(client));
        } finally {
            // Both servers are stopped even when an assertion fails, so their ports are released.
            backend.stop();
            fileServer.stop(0);
        }
    }
}
