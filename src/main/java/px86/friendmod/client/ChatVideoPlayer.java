package px86.friendmod.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;

/**
 * Plays the mod's video pack in a chat bubble. A pack is big-endian: the magic "FMVIDEO1", then
 * width, height, frame duration in ms and frame count as ints, then each frame as an int length
 * followed by that many bytes of a PNG or JPEG image. Frames stay encoded until shown, and the
 * frame due now is uploaded into one texture. A streamed video holds the first chunk and fetches
 * the next one while playback is inside the last loaded chunk. Only one video plays at a time.
 */
public final class ChatVideoPlayer {
    private static final byte[] MAGIC = "FMVIDEO1".getBytes(StandardCharsets.US_ASCII);
    private static ChatVideoPlayer active;

    private final int width;
    private final int height;
    private final int frameMs;
    private final List<byte[]> frames;
    private final AtomicBoolean fetching = new AtomicBoolean();
    private int durationMs;
    private int chunkMs;
    private volatile int nextChunk = 1;
    private volatile String streamUrl;
    private BackendClient backendClient;
    private boolean playing;
    private boolean looping;
    private long positionMs;
    private long resumedAt;
    private Identifier textureId;
    private String textureName;
    private int uploadedFrame = -1;

    private ChatVideoPlayer(int width, int height, int frameMs, List<byte[]> frames) {
        this.width = width;
        this.height = height;
        this.frameMs = frameMs;
        this.frames = new CopyOnWriteArrayList<>(frames);
        this.durationMs = frameMs * frames.size();
    }

    public static boolean isVideoBytes(byte[] bytes) {
        return bytes != null && bytes.length >= MAGIC.length && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    /**
     * Null for a wrong magic, a non-positive size, frame duration or frame count, or a pack that
     * ends before its last frame.
     */
    public static ChatVideoPlayer parse(byte[] bytes) {
        if (!isVideoBytes(bytes)) {
            return null;
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes, MAGIC.length, bytes.length - MAGIC.length))) {
            int width = input.readInt();
            int height = input.readInt();
            int frameMs = input.readInt();
            int frameCount = input.readInt();
            if (width <= 0 || height <= 0 || frameMs <= 0 || frameCount <= 0) {
                return null;
            }
            List<byte[]> frames = new ArrayList<>();
            for (int index = 0; index < frameCount; index++) {
                int length = input.readInt();
                // The length is checked against what is left before the frame buffer is allocated.
                if (length <= 0 || length > input.available()) {
                    return null;
                }
                byte[] frame = new byte[length];
                input.readFully(frame);
                frames.add(frame);
            }
            return new ChatVideoPlayer(width, height, frameMs, frames);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * The body is chunk 0 of a video lasting durationMs; chunk N holds the frames starting in
     * [N * chunkMs, (N + 1) * chunkMs) and comes from the proxy URL through the backend client.
     */
    public static ChatVideoPlayer parseStream(byte[] body, int durationMs, int chunkMs, String proxyUrl, BackendClient backendClient) {
        ChatVideoPlayer video = parse(body);
        if (video != null) {
            video.durationMs = durationMs;
            video.chunkMs = chunkMs;
            video.streamUrl = proxyUrl;
            video.backendClient = backendClient;
        }
        return video;
    }

    public static void pauseActive() {
        if (active != null) {
            active.pause();
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean looping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean playing() {
        position();
        return playing;
    }

    public float progress() {
        return durationMs <= 0 ? 0.0f : (float) position() / durationMs;
    }

    /**
     * Pauses the video that played before. A video paused at its end starts again from the start.
     */
    public void play(Minecraft client) {
        if (active != null && active != this) {
            active.pause();
        }
        active = this;
        if (position() >= durationMs) {
            positionMs = 0;
        }
        resumedAt = Util.getMillis();
        playing = true;
    }

    public void toggle(Minecraft client) {
        if (playing()) {
            pause();
        } else {
            play(client);
        }
    }

    public void seekToRatio(Minecraft client, double ratio) {
        position();
        positionMs = Math.round(ratio * durationMs);
    }

    public void attachTexture(Minecraft client, Identifier id, String cacheKey) {
        textureId = id;
        textureName = "friendmod-chat-video-" + cacheKey;
        upload(client, 0);
    }

    /**
     * Uploads the frame due now when it differs from the one shown, and starts the next chunk's
     * fetch when playback is inside the last loaded chunk. Until more frames arrive, the last
     * loaded frame stays.
     */
    public Identifier currentFrameTexture(Minecraft client) {
        if (textureId == null) {
            return null;
        }
        long position = position();
        fetchAhead(position);
        int frame = (int) Math.min(position / frameMs, frames.size() - 1);
        if (frame != uploadedFrame) {
            upload(client, frame);
        }
        return textureId;
    }

    public void close(Minecraft client) {
        playing = false;
        if (active == this) {
            active = null;
        }
        streamUrl = null;
        if (textureId != null) {
            client.getTextureManager().release(textureId);
            textureId = null;
        }
    }

    private void pause() {
        position();
        playing = false;
    }

    /**
     * Advances the position by the wall-clock time since the last call while playing. At the end
     * a looping video wraps; any other stops there, paused.
     */
    private long position() {
        if (playing) {
            long now = Util.getMillis();
            positionMs += now - resumedAt;
            resumedAt = now;
            if (positionMs >= durationMs) {
                if (looping) {
                    positionMs %= durationMs;
                } else {
                    positionMs = durationMs;
                    playing = false;
                }
            }
        }
        return positionMs;
    }

    private void fetchAhead(long position) {
        String url = streamUrl;
        int chunk = nextChunk;
        if (url == null || (long) chunk * chunkMs >= durationMs || position / chunkMs + 1 < chunk
                || !fetching.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                ChatVideoPlayer part = parse(backendClient.downloadMediaChunk(url, chunk));
                if (part == null) {
                    throw new IOException("Malformed video chunk " + chunk);
                }
                frames.addAll(part.frames);
                nextChunk = chunk + 1;
            } catch (Exception exception) {
                // A failed chunk ends the stream; the frames loaded so far still play.
                FriendMod.LOGGER.warn("Chat video chunk {} from {} failed", chunk, url, exception);
                streamUrl = null;
            } finally {
                fetching.set(false);
            }
        });
    }

    /**
     * Decodes the frame with ImageIO (PNG or JPEG) and registers it as PNG under the one texture
     * id. A frame that does not decode is logged and skipped, and the previous one stays.
     */
    private void upload(Minecraft client, int frame) {
        uploadedFrame = frame;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(frames.get(frame)));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            client.getTextureManager().register(textureId, SkinCompat.dynamicTexture(textureName, NativeImage.read(png.toByteArray())));
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Chat video frame {} of {} did not decode", frame, textureName, exception);
        }
    }
}
