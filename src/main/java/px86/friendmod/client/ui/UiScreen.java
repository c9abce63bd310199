package px86.friendmod.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;

/**
 * Base for the mod's screens: solid Essential background in place of the vanilla backdrop,
 * a scaled page header with a divider below it, and slots that draw behind/over the widgets.
 */
public abstract class UiScreen extends Screen {
    protected UiScreen(Component title) {
        super(title);
    }

    /** Drawn before the widgets. */
    protected void renderUnder(Draw g, int mouseX, int mouseY, float a) {
    }

    /** Drawn after the widgets. */
    protected void renderOver(Draw g, int mouseX, int mouseY, float a) {
    }

    protected void renderScreenBackground(Draw g) {
        g.fill(0, 0, width, height, EssentialPalette.GUI_BACKGROUND);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        Draw g = new Draw(graphics);
        // Order matters: background, renderUnder, widgets, renderOver. Anything drawn before the
        // background would be covered.
        renderScreenBackground(g);
        renderUnder(g, mouseX, mouseY, a);
        super.extractRenderState(graphics, mouseX, mouseY, a);
        renderOver(g, mouseX, mouseY, a);
    }

    protected void renderCard(Draw g, int x, int y, int width, int height) {
        // Cards use radius 4, one more than Ui.CORNER_RADIUS.
        Ui.roundedRect(g, x, y, width, height, 4, EssentialPalette.COMPONENT_BACKGROUND);
        Ui.roundedOutline(g, x, y, width, height, 4, EssentialPalette.LIGHT_DIVIDER);
    }

    protected void renderHeader(Draw g, Component title, String detail) {
        g.pushScale(1.3f);
        // Coordinates are divided by the scale so the title lands near (14, 10) on screen. 14 /
        // 1.3 rounds to 11, which is 14.3 after scaling.
        g.text(font, title, Math.round(14 / 1.3f), Math.round(10 / 1.3f), EssentialPalette.TEXT_HIGHLIGHT);
        g.pop();
        if (detail != null && !detail.isBlank()) {
            g.text(font, Component.literal(detail), 14, 26, EssentialPalette.TEXT_MID_GRAY);
        }
        // The divider at y 38 sits below the detail line drawn at y 26.
        Ui.dividerH(g, 0, 38, width);
    }
}
