/*
 * Wraps each news line to the panel width in `init`, computes how far the text can scroll and
 * centres a Close button. Rendering clips the text to a fixed area and draws a proportional
 * scrollbar. Wheel input moves `scrollOffset` within 0 to `scrollMax`. The panel size is derived
 * from the screen height, and `init` reruns whenever the layout is rebuilt, so the wrapped lines
 * and scroll limits follow the current size.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.ui.EssentialPalette;
import px86.friendmod.client.ui.Ui;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.client.ui.UiScreen;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

/**
 * Modal that shows the news lines with a scrollable text area.
 * Closing it, by the button or Escape, marks the news as seen.
 */
public final class FriendModNewsScreen extends UiScreen {
    private static final int PANEL_WIDTH = 340;
    private static final int LINE_HEIGHT = 12;

    private final Screen parent;
    private final BackendClient.NewsResult news;
    /**
     * Pixels scrolled from the top, kept between 0 and `scrollMax`.
     */
    private int scrollOffset;
    private int scrollMax;
    /**
     * Wrapped once per `init` instead of per frame, because wrapping measures each prefix with the
     * font.
     */
    private List<String> wrappedLines = List.of();

    public FriendModNewsScreen(Screen parent, BackendClient.NewsResult news) {
        super(Component.literal("What's New in FriendMod"));
        this.parent = parent;
        this.news = news;
    }

    @Override
    protected void init() {
        super.init();
        wrappedLines = wrapNewsLines();
        // Scroll range is total text height minus visible height. 30 lines are 360 px; with a 158
        // px text area the maximum is 202. The existing offset is clamped so it stays valid after
        // a resize.
        scrollMax = Math.max(0, wrappedLines.size() * LINE_HEIGHT - textAreaHeight());
        scrollOffset = Math.min(scrollOffset, scrollMax);

        int panelLeft = (this.width - PANEL_WIDTH) / 2;
        int panelTop = panelTop();
        // 160 px Close button, centred horizontally and placed 28 px above the panel bottom.
        addRenderableWidget(new UiButton(panelLeft + (PANEL_WIDTH - 160) / 2,
                panelTop + panelHeight() - 28,
                160, 20, Component.literal("Close"),
                UiButton.Variant.PRIMARY, button -> onClose()));
    }

    @Override
    protected void renderScreenBackground(Draw draw) {
        // Replaces the normal background with a translucent dark fill so the panel reads as a
        // modal.
        draw.fill(0, 0, this.width, this.height, 0xA0101010);
    }

    @Override
    protected void renderUnder(Draw context, int mouseX, int mouseY, float delta) {
        int panelLeft = (this.width - PANEL_WIDTH) / 2;
        int panelTop = panelTop();
        int panelRight = panelLeft + PANEL_WIDTH;
        int panelBottom = panelTop + panelHeight();

        Ui.roundedRect(context, panelLeft - 2, panelTop - 2, PANEL_WIDTH + 4, panelHeight() + 4, 5, EssentialPalette.COMPONENT_BACKGROUND);
        Ui.roundedOutline(context, panelLeft - 2, panelTop - 2, PANEL_WIDTH + 4, panelHeight() + 4, 5, EssentialPalette.MODAL_OUTLINE);

        Ui.accentBar(context, panelLeft + 8, panelTop + 10, 14);
        context.text(this.font, this.title, panelLeft + 16, panelTop + 10, EssentialPalette.TEXT_HIGHLIGHT);
        if (news.since() != null && !news.since().isBlank()) {
            context.text(this.font, Component.literal("since " + news.since()),
                    panelLeft + 16, panelTop + 24, EssentialPalette.TEXT_MID_GRAY);
        }
        Ui.dividerH(context, panelLeft + 10, panelTop + 38, PANEL_WIDTH - 20);

        int textTop = panelTop + 46;
        // Text area runs from 46 px below the panel top to 36 px above its bottom, which matches
        // the 82 px subtracted in `textAreaHeight`.
        int textBottom = panelBottom - 36;
        // Scissoring clips lines that are only partly inside the text area.
        context.enableScissor(panelLeft + 12, textTop, panelRight - 12, textBottom);
        int y = textTop - scrollOffset;
        for (String line : wrappedLines) {
            // Lines wholly outside the area are skipped; partly visible ones are drawn and
            // clipped.
            if (y + LINE_HEIGHT >= textTop && y <= textBottom) {
                context.text(this.font, Component.literal(line), panelLeft + 16, y, EssentialPalette.TEXT);
            }
            y += LINE_HEIGHT;
        }
        context.disableScissor();

        if (scrollMax > 0) {
            int trackTop = textTop;
            int trackBottom = textBottom;
            int trackHeight = trackBottom - trackTop;
            // Thumb length is visible height over total height, times the track, with a 16 px
            // minimum. 158 of 360 px on a 158 px track gives about 69.
            int thumbHeight = Math.max(16, (int) ((double) textAreaHeight() / Math.max(wrappedLines.size() * LINE_HEIGHT, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            // Thumb position is the scroll fraction times the travel. Offset 101 of 202 with 89 px
            // of travel puts the thumb 44 px down.
            int thumbY = trackTop + (int) ((double) scrollOffset / scrollMax * thumbTravel);
            // The hover band is 8 px wide around the 4 px bar.
            boolean hot = mouseX >= panelRight - 12 && mouseX <= panelRight - 4 && mouseY >= trackTop && mouseY <= trackBottom;
            Ui.scrollbar(context, panelRight - 10, panelRight - 6, trackTop, trackBottom, thumbY, thumbY + thumbHeight, hot);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        // 256 = Escape
        if (keyInput.key() == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyInput);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (scrollMax > 0) {
            // A positive wheel amount (scrolling up) lowers the offset; one notch moves 12 px,
            // clamped to the valid range.
            scrollOffset = Math.max(0, Math.min(scrollMax, scrollOffset - (int) Math.round(verticalAmount * LINE_HEIGHT)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The news is marked seen even when there is no parent to return to; in that case the
        // screen does not change.
        FriendModServices.socialManager().markNewsSeen(news.id());
        if (this.minecraft != null && this.parent != null) {
            MinecraftCompat.setScreen(this.minecraft, this.parent);
        }
    }

    private List<String> wrapNewsLines() {
        List<String> wrapped = new ArrayList<>();
        // 300 px, the panel width minus 40.
        int maxWidth = PANEL_WIDTH - 40;
        for (String line : news.lines()) {
            wrapped.addAll(wrapLine(line, maxWidth));
            // A blank line follows each news item as a spacer; the trailing spacer is removed
            // below.
            wrapped.add("");
        }
        if (!wrapped.isEmpty() && wrapped.get(wrapped.size() - 1).isEmpty()) {
            wrapped.remove(wrapped.size() - 1);
        }
        return wrapped;
    }

    private List<String> wrapLine(String value, int maxWidth) {
        // Null or blank input yields one empty line, so the item still occupies a row.
        String remaining = value == null ? "" : value.trim();
        if (remaining.isEmpty()) {
            return List.of("");
        }
        List<String> lines = new ArrayList<>();
        while (!remaining.isEmpty()) {
            if (this.font.width(remaining) <= maxWidth) {
                lines.add(remaining);
                break;
            }
            // Finds the first prefix that overflows and breaks before its last character, backing
            // up to the last space if there is one. For "hello world" overflowing at 8 characters,
            // `breakAt` is 7, the space at 5 is used, and the result is "hello", then "world".
            int breakAt = remaining.length();
            for (int index = 1; index <= remaining.length(); index++) {
                if (this.font.width(remaining.substring(0, index)) > maxWidth) {
                    // At least one character is taken, so a single glyph wider than the limit
                    // still lets the loop advance.
                    breakAt = Math.max(1, index - 1);
                    int space = remaining.lastIndexOf(' ', breakAt);
                    if (space > 0) {
                        breakAt = space;
                    }
                    break;
                }
            }
            lines.add(remaining.substring(0, breakAt).trim());
            // Trimming drops the space at the break so the next line does not start with it.
            remaining = remaining.substring(breakAt).trim();
        }
        return lines;
    }

    private int panelTop() {
        // Centred vertically, but never closer than 20 px to the top.
        return Math.max(20, (this.height - panelHeight()) / 2);
    }

    private int panelHeight() {
        // At most 240 px tall, otherwise the screen height minus 40 to keep 20 px margins.
        return Math.min(240, this.height - 40);
    }

    private int textAreaHeight() {
        // Never less than one line tall, which keeps the scroll and thumb arithmetic positive on
        // very short screens.
        return Math.max(LINE_HEIGHT, panelHeight() - 82);
    }
}
