/*
 * Draws the UI's shapes through the Draw wrapper, breaking every shape into one-pixel or row-sized
 * fills. Rounded rectangles and outlines take each corner row's horizontal inset from a circle
 * equation. Circles and pills test four sample points per pixel and pass the hit count to plotAA,
 * which scales the colour's alpha to match. Colour helpers blend or re-alpha packed ARGB ints,
 * animate steps a 0..1 hover value, and clipped shortens text to a pixel width. No method keeps
 * state between calls.
 */
package px86.friendmod.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;

/**
 * Shared drawing primitives for the Essential-style interface: rounded shapes built from rows of
 * fills, anti-aliased circles, pixel icons, scrollbars, and small text helpers. Everything here is
 * stateless; callers own the layout.
 */
public final class Ui {
    /**
     * At a radius of 3, only the outermost corner row is inset, by one pixel (see the worked
     * example in roundedRect).
     */
    public static final int CORNER_RADIUS = 3;
    public static final int BUTTON_HEIGHT = 20;
    public static final int SCROLLBAR_WIDTH = 4;

    private Ui() {
    }

    public static void rect(Draw g, int x, int y, int width, int height, int color) {
        g.fill(x, y, x + width, y + height, color);
    }

    public static void outline(Draw g, int x, int y, int width, int height, int color) {
        g.outline(x, y, width, height, color);
    }

    /** Filled rounded rectangle: scanline rows inset by a circle-derived amount, straight body on top. */
    public static void roundedRect(Draw g, int x, int y, int width, int height, int radius, int color) {
        // Clamp the radius to half the shorter side so the top and bottom corner bands never
        // overlap, which would double-blend translucent colours. A zero or negative radius falls
        // back to a plain rectangle.
        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (radius <= 0) {
            rect(g, x, y, width, height, color);
            return;
        }
        for (int row = 0; row < radius; row++) {
            // The inset is the circle's half-width at the row's vertical centre, rounded to a
            // whole pixel. For radius 3, row 0 gives 3 - floor(sqrt(9 - 2.5²) + 0.5) = 3 - 2 = 1,
            // and rows 1 and 2 give 0.
            int inset = radius - (int) Math.floor(Math.sqrt(radius * radius - (radius - row - 0.5) * (radius - row - 0.5)) + 0.5);
            inset = Math.max(0, inset);
            // A row whose inset reaches half the width would be empty or inverted, so it is not
            // drawn.
            if (inset < width / 2) {
                g.fill(x + inset, y + row, x + width - inset, y + row + 1, color);
                g.fill(x + inset, y + height - 1 - row, x + width - inset, y + height - row, color);
            }
        }
        // The body fills the rows between the two corner bands. When the height is exactly twice
        // the radius, the bands already cover every row and the body is skipped.
        if (height > radius * 2) {
            g.fill(x, y + radius, x + width, y + height - radius, color);
        }
    }

    /** Rounded outline stroke, one pixel thick. */
    public static void roundedOutline(Draw g, int x, int y, int width, int height, int radius, int color) {
        radius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (radius <= 0) {
            outline(g, x, y, width, height, color);
            return;
        }
        // The top and bottom edges are horizontal runs shortened by the row-0 inset. Every other
        // row gets a single pixel on each side.
        int topInset = cornerInset(radius, 0);
        g.fill(x + topInset, y, x + width - topInset, y + 1, color);
        g.fill(x + topInset, y + height - 1, x + width - topInset, y + height, color);
        for (int row = 1; row < height - 1; row++) {
            // Rows near the bottom mirror to their distance from the bottom edge, so with height
            // 10 and radius 3, row 8 uses corner row 1. The value -1 marks a straight middle row
            // with no inset.
            int cornerRow = row < radius ? row : (row >= height - radius ? height - 1 - row : -1);
            int inset = cornerRow < 0 ? 0 : cornerInset(radius, cornerRow);
            if (inset < width / 2) {
                g.fill(x + inset, y + row, x + inset + 1, y + row + 1, color);
                g.fill(x + width - 1 - inset, y + row, x + width - inset, y + row + 1, color);
            }
        }
    }

    private static int cornerInset(int radius, int row) {
        return Math.max(0, radius - (int) Math.floor(Math.sqrt(radius * radius - (radius - row - 0.5) * (radius - row - 0.5)) + 0.5));
    }

    /** Anti-aliased filled circle centered at (cx, cy); coverage is sampled 2x2 per pixel. */
    public static void circle(Draw g, int cx, int cy, int radius, int color) {
        circleAA(g, cx, cy, radius, color);
    }

    public static void circleAA(Draw g, double cx, double cy, double radius, int color) {
        // The box is widened by half a pixel each way so edge pixels are still visited. With
        // radius 3 and an integer centre it spans eight columns, from cx-4 to cx+3.
        int x0 = (int) Math.floor(cx - radius - 0.5);
        int x1 = (int) Math.ceil(cx + radius + 0.5);
        int y0 = (int) Math.floor(cy - radius - 0.5);
        int y1 = (int) Math.ceil(cy + radius + 0.5);
        double r2 = radius * radius;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int covered = 0;
                for (int sy = 0; sy < 2; sy++) {
                    for (int sx = 0; sx < 2; sx++) {
                        // Samples sit at the pixel's quarter points, giving 0 to 4 hits that
                        // become the pixel's coverage.
                        double dx = x + 0.25 + 0.5 * sx - cx;
                        double dy = y + 0.25 + 0.5 * sy - cy;
                        if (dx * dx + dy * dy <= r2) {
                            covered++;
                        }
                    }
                }
                if (covered > 0) {
                    plotAA(g, x, y, covered, color);
                }
            }
        }
    }

    /** Horizontal anti-aliased capsule. */
    public static void pill(Draw g, int x, int y, int width, int height, int color) {
        // A point is inside when its distance to the nearest spot on the segment between the two
        // cap centres is within half the height. One test thus yields both the straight middle and
        // the round ends.
        double radius = height / 2.0;
        double cy = y + radius;
        double leftCap = x + radius;
        double rightCap = x + width - radius;
        double r2 = radius * radius;
        for (int py = y - 1; py < y + height + 1; py++) {
            for (int px = x - 1; px < x + width + 1; px++) {
                int covered = 0;
                for (int sy = 0; sy < 2; sy++) {
                    for (int sx = 0; sx < 2; sx++) {
                        double fx = px + 0.25 + 0.5 * sx;
                        double fy = py + 0.25 + 0.5 * sy - cy;
                        double clampedX = Math.max(leftCap, Math.min(rightCap, fx));
                        double dx = fx - clampedX;
                        if (dx * dx + fy * fy <= r2) {
                            covered++;
                        }
                    }
                }
                if (covered > 0) {
                    plotAA(g, px, py, covered, color);
                }
            }
        }
    }

    private static void plotAA(Draw g, int x, int y, int covered, int argb) {
        // Alpha is scaled by the hit count over four, so an opaque colour with 2 hits gets 255 * 2
        // / 4 = 127. For faint colours, integer division can reach 0, and those pixels are
        // skipped.
        int alpha = (argb >>> 24) * covered / 4;
        if (alpha <= 0) {
            return;
        }
        g.fill(x, y, x + 1, y + 1, (alpha << 24) | (argb & 0xFFFFFF));
    }

    /** 7-wide chevron glyph: points up when {@code up}, else down. */
    private static final int[] CHEVRON = {0x41, 0x63, 0x36, 0x1C, 0x08};

    public static void chevron(Draw g, int x, int y, boolean up, int color) {
        drawPixels(g, CHEVRON, up, x, y, color);
    }

    /** Tiny checkmark glyph. */
    private static final int[] CHECK = {0x01, 0x03, 0x46, 0x6C, 0x38};

    public static void check(Draw g, int x, int y, int color) {
        drawPixels(g, CHECK, false, x, y, color);
    }

    /** 7-bit-wide pixel glyph, one fill per set pixel; {@code flip} draws the rows bottom to top. */
    private static void drawPixels(Draw g, int[] rows, boolean flip, int x, int y, int color) {
        // Bit 6 of each row is the leftmost column and bit 0 the seventh, so 0x40 would light only
        // column 0. When flipped, the glyph is read starting from its last entry.
        for (int row = 0; row < rows.length; row++) {
            int bits = rows[flip ? rows.length - 1 - row : row];
            for (int col = 0; col < 7; col++) {
                if ((bits & (1 << (6 - col))) != 0) {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

    /** Status dot, 6px wide, with a black ring around the colored center. */
    public static void statusDot(Draw g, int x, int y, int color) {
        // The coloured disc is drawn second so it covers the black one. Radii 3 and 2 on the same
        // centre give the ring its one-pixel width.
        circle(g, x + 3, y + 3, 3, 0xFF000000);
        circle(g, x + 3, y + 3, 2, color);
    }

    /** 2px accent strip. */
    public static void accentBar(Draw g, int x, int y, int height) {
        g.fill(x, y + 1, x + 2, y + height - 1, EssentialPalette.BLUE);
    }

    public static void dividerH(Draw g, int x, int y, int width) {
        g.fill(x, y, x + width, y + 1, EssentialPalette.LIGHT_DIVIDER);
    }

    public static void dividerV(Draw g, int x, int y, int height) {
        g.fill(x, y, x + 1, y + height, EssentialPalette.LIGHT_DIVIDER);
    }

    /** Slim scrollbar: a track one pixel narrower on each side plus a rounded thumb. */
    public static void scrollbar(Draw g, int left, int right, int trackTop, int trackBottom, int thumbTop, int thumbBottom, boolean active) {
        // The track is drawn first and the thumb over it, spanning the full width with radius 2.
        // The thumb switches to the hover shade while active.
        g.fill(left + 1, trackTop, right - 1, trackBottom, EssentialPalette.SCROLLBAR_TRACK);
        roundedRect(g, left, thumbTop, right - left, thumbBottom - thumbTop, 2,
                active ? EssentialPalette.SCROLLBAR_HOVER : EssentialPalette.SCROLLBAR);
    }

    /** Linear blend between two ARGB colors; {@code progress} clamps to 0..1. */
    public static int lerpColor(int from, int to, float progress) {
        // Each channel is blended separately and rounded. Blending 0xFF323232 toward 0xFF474747 at
        // 0.5 gives 50 + round(21 * 0.5) = 61, so each RGB byte becomes 0x3D.
        progress = Math.max(0.0f, Math.min(1.0f, progress));
        int fa = (from >>> 24) & 255;
        int fr = (from >>> 16) & 255;
        int fg = (from >>> 8) & 255;
        int fb = from & 255;
        int ta = (to >>> 24) & 255;
        int tr = (to >>> 16) & 255;
        int tg = (to >>> 8) & 255;
        int tb = to & 255;
        int a = fa + Math.round((ta - fa) * progress);
        int r = fr + Math.round((tr - fr) * progress);
        int gch = fg + Math.round((tg - fg) * progress);
        int b = fb + Math.round((tb - fb) * progress);
        return (a << 24) | (r << 16) | (gch << 8) | b;
    }

    public static int withAlpha(int argb, int alpha) {
        // Only the low eight bits of alpha are kept, so 256 wraps to 0 and -1 becomes 255.
        return ((alpha & 255) << 24) | (argb & 0xFFFFFF);
    }

    /** Moves {@code current} toward 1 (or 0 when not {@code toward}) by {@code delta * 0.55}, clamped. */
    public static float animate(float current, boolean toward, float delta) {
        // With delta 1, a value at 0 reaches 0.55 after one call and clamps to 1 on the second.
        float step = delta * 0.55f;
        return toward ? Math.min(1.0f, current + step) : Math.max(0.0f, current - step);
    }

    public static void centeredText(Draw g, Font font, Component text, int centerX, int y, int color) {
        g.centeredText(font, text, centerX, y, color);
    }

    /** Truncates {@code text} with an ellipsis to fit within {@code maxWidth} pixels. */
    public static String clipped(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // The cut leaves room for the ellipsis but keeps at least 8 pixels of text. For very small
        // widths the result can therefore be wider than maxWidth.
        int target = Math.max(8, maxWidth - font.width(ellipsis));
        StringBuilder out = new StringBuilder();
        // Characters are added from the start until the next one would overflow. The whole prefix
        // is measured each time rather than summing per-character widths.
        for (int i = 0; i < text.length(); i++) {
            char next = text.charAt(i);
            if (font.width(out.toString() + next) > target) {
                break;
            }
            out.append(next);
        }
        return out + ellipsis;
    }
}
