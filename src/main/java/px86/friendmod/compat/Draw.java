package px86.friendmod.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The drawing calls the screens and widgets make, kept in one class over the game's
 * GuiGraphicsExtractor.
 */
public final class Draw {
    private final GuiGraphicsExtractor graphics;

    public Draw(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    /** One-pixel frame just inside the box. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        graphics.text(font, text, x, y, color);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String value = text.getString();
        graphics.text(font, value, centerX - font.width(value) / 2, y, color);
    }

    /** Scales everything drawn until the matching pop. */
    public void pushScale(float scale) {
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
    }

    public void pop() {
        graphics.pose().popMatrix();
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
        graphics.disableScissor();
    }

    /** The 8x8 face from the 64x64 skin, drawn size x size. */
    public void playerFace(PlayerSkin skin, int x, int y, int size) {
        graphics.blit(skin.texture(), x, y, 8.0f, 8.0f, size, size, 8, 8, 64, 64);
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        graphics.blit(texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }
}
