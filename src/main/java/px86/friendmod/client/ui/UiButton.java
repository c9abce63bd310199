/*
 * Renders a clickable rounded button whose fill, optional outline and label colour are chosen from
 * the palette by its variant. These colours blend toward hover shades as hoverProgress rises. Each
 * render call first advances hoverProgress, then draws the fill, stroke and label in that order so
 * the label sits on top. A click plays the press sound and passes the button to its OnPress
 * handler.
 */
package px86.friendmod.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;

public class UiButton extends AbstractWidget {
    public enum Variant {
        PRIMARY,
        SECONDARY,
        DANGER,
        SUCCESS,
        OUTLINE,
        OUTLINE_BLUE,
        OUTLINE_RED,
        OUTLINE_GREEN
    }

    private final Variant variant;
    private final OnPress onPress;
    private boolean leftAligned;
    /**
     * Runs from 0 (resting) to 1 (fully hovered) and persists between frames, so the colour eases
     * rather than jumps.
     */
    private float hoverProgress;

    public UiButton(int x, int y, int width, int height, Component message, Variant variant, OnPress onPress) {
        super(x, y, width, height, message);
        // A null variant becomes SECONDARY, which each colour switch maps through its default
        // branch.
        this.variant = variant == null ? Variant.SECONDARY : variant;
        this.onPress = onPress;
    }

    /** Flush-left label with 8px padding. */
    public UiButton leftAligned() {
        this.leftAligned = true;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        Draw g = new Draw(graphics);
        // Only an active button animates toward hover; a disabled one decays back to 0. Its fill
        // then settles on the disabled colour, even though the hover colour stays the blend
        // target.
        hoverProgress = Ui.animate(hoverProgress, isHoveredOrFocused() && active, a);
        int base = active ? normalColor() : disabledColor();
        int hot = hoverColor();
        int fill = Ui.lerpColor(base, hot, hoverProgress);
        Ui.roundedRect(g, getX(), getY(), getWidth(), getHeight(), Ui.CORNER_RADIUS, fill);
        int outlineColor = outlineColor();
        // Filled variants return 0 from outlineColor, and that 0 means no stroke is drawn.
        if (outlineColor != 0) {
            int hotOutline = outlineHoverColor();
            Ui.roundedOutline(g, getX(), getY(), getWidth(), getHeight(), Ui.CORNER_RADIUS, Ui.lerpColor(outlineColor, hotOutline, hoverProgress));
        }
        int textColor = active
                ? Ui.lerpColor(EssentialPalette.TEXT, EssentialPalette.TEXT_HIGHLIGHT, hoverProgress)
                : EssentialPalette.TEXT_DISABLED;
        Font font = Minecraft.getInstance().font;
        if (leftAligned) {
            // (height - 8) / 2 centres an 8-pixel text line, so at height 20 the label sits 6
            // pixels down.
            g.text(font, getMessage(), getX() + 8, getY() + (getHeight() - 8) / 2, textColor);
        } else {
            g.centeredText(font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, textColor);
        }
    }

    private int normalColor() {
        return switch (variant) {
            case PRIMARY -> EssentialPalette.BLUE_BUTTON;
            case DANGER -> EssentialPalette.RED_BUTTON;
            case SUCCESS -> EssentialPalette.GREEN_BUTTON;
            case OUTLINE -> EssentialPalette.GRAY_BUTTON;
            case OUTLINE_BLUE -> EssentialPalette.BLUE_OUTLINE_BUTTON;
            case OUTLINE_RED -> EssentialPalette.RED_OUTLINE_BUTTON;
            case OUTLINE_GREEN -> EssentialPalette.GREEN_OUTLINE_BUTTON;
            // SECONDARY lands here. OUTLINE uses the same grey base and differs only by its hover
            // shade and stroke.
            default -> EssentialPalette.GRAY_BUTTON;
        };
    }

    private int hoverColor() {
        return switch (variant) {
            case PRIMARY -> EssentialPalette.BLUE_BUTTON_HOVER;
            case DANGER -> EssentialPalette.RED_BUTTON_HOVER;
            case SUCCESS -> EssentialPalette.GREEN_BUTTON_HOVER;
            case OUTLINE -> EssentialPalette.GRAY_OUTLINE_BUTTON_HOVER;
            case OUTLINE_BLUE -> EssentialPalette.BLUE_OUTLINE_BUTTON_HOVER;
            case OUTLINE_RED -> EssentialPalette.RED_OUTLINE_BUTTON_HOVER;
            case OUTLINE_GREEN -> EssentialPalette.GREEN_OUTLINE_BUTTON_HOVER;
            default -> EssentialPalette.GRAY_BUTTON_HOVER;
        };
    }

    private int disabledColor() {
        // Only PRIMARY has its own disabled fill; every other variant disables to the component
        // background.
        return variant == Variant.PRIMARY ? EssentialPalette.BLUE_BUTTON_DISABLED : EssentialPalette.COMPONENT_BACKGROUND;
    }

    private int outlineColor() {
        return switch (variant) {
            case OUTLINE -> EssentialPalette.GRAY_OUTLINE_BUTTON_OUTLINE;
            case OUTLINE_BLUE -> EssentialPalette.BLUE_OUTLINE_BUTTON_OUTLINE;
            case OUTLINE_RED -> EssentialPalette.RED_OUTLINE_BUTTON_OUTLINE;
            case OUTLINE_GREEN -> EssentialPalette.GREEN_OUTLINE_BUTTON_OUTLINE;
            default -> 0;
        };
    }

    private int outlineHoverColor() {
        return switch (variant) {
            case OUTLINE -> EssentialPalette.GRAY_OUTLINE_BUTTON_OUTLINE_HOVER;
            case OUTLINE_BLUE -> EssentialPalette.BLUE_OUTLINE_BUTTON_OUTLINE_HOVER;
            case OUTLINE_RED -> EssentialPalette.RED_OUTLINE_BUTTON_OUTLINE_HOVER;
            case OUTLINE_GREEN -> EssentialPalette.GREEN_OUTLINE_BUTTON_OUTLINE_HOVER;
            default -> 0;
        };
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Every click event delivered here presses the button, and the double-click flag is not
        // consulted.
        press();
    }

    private void press() {
        // Pressing plays the click sound first and then hands this button to the handler.
        this.playDownSound(Minecraft.getInstance().getSoundManager());
        this.onPress.onPress(this);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    /**
     * The handler receives the button itself, so one handler can serve several buttons or change
     * the one that fired.
     */
    public interface OnPress {
        void onPress(UiButton button);
    }
}
