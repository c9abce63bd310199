// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, records the texts and images of a frame at their screen positions.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color) {
    }

    public record DrawnImage(Identifier texture, int x, int y, int width, int height) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnImage> images = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Colour fills leave nothing to read, so they are not recorded. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        if (!text.isEmpty() && visible(at)) {
            texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y), color));
        }
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The u and v and the region and texture sizes are ignored here, and the recorded size is
        // not scaled by the pose, unlike Minecraft's blit, which draws that part of the texture
        // under the pose.
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        if (visible(at)) {
            images.add(new DrawnImage(texture, Math.round(at.x), Math.round(at.y), width, height));
        }
    }

    /** Only what starts inside the innermost scissor box is recorded. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        int[] box = {Math.round(from.x), Math.round(from.y), Math.round(to.x), Math.round(to.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public List<DrawnImage> images() {
        return images;
    }

    private boolean visible(Vector2f at) {
        int[] box = scissors.peek();
        return box == null || (at.x >= box[0] && at.x < box[2] && at.y >= box[1] && at.y < box[3]);
    }
}
