/*
 * A small on/off switch that flips its boolean on click, plays the press sound and passes the new
 * value to the callback given at construction. Each frame it eases a knob position and a hover
 * fade toward the current state, blends the track colour from them, and draws a darker outer pill,
 * an inner pill and a shadowed knob.
 */
package px86.friendmod.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;

public class UiToggle extends AbstractWidget {
    private boolean value;
    private float slide;
    private float hoverProgress;
    private final Consumer<Boolean> onChange;

    public UiToggle(int x, int y, boolean initial, Consumer<Boolean> onChange) {
        super(x, y, 26, 14, Component.empty());
        this.value = initial;
        // Starting slide at the side that matches the initial state keeps the first frame from
        // animating across.
        this.slide = initial ? 1 : 0;
        this.onChange = onChange;
    }

    public boolean value() { return value; }
    /**
     * Does not call onChange and leaves slide alone, so the knob eases over to the new side in
     * later frames.
     */
    public void setValue(boolean v) { this.value = v; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        renderToggle(new Draw(g), pt);
    }

    private void renderToggle(Draw g, float partialTick) {
        slide = Ui.animate(slide, value, partialTick * 1.6F);
        hoverProgress = Ui.animate(hoverProgress, isHoveredOrFocused(), partialTick);
        int base = value ? EssentialPalette.TOGGLE_ON_BACKGROUND : EssentialPalette.TOGGLE_OFF_BACKGROUND;
        int hover = value ? EssentialPalette.TOGGLE_ON_BACKGROUND_HOVERED : EssentialPalette.TOGGLE_OFF_BACKGROUND_HOVERED;
        int color = Ui.lerpColor(base, hover, hoverProgress);
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        Ui.pill(g, x, y, w, h, Ui.lerpColor(color, 0xFF000000, 0.35f));
        Ui.pill(g, x + 1, y + 1, w - 2, h - 2, color);
        // The knob centre runs from x + h/2 to x + w - h/2; at the 26 by 14 size that is x + 7 at
        // slide 0 and x + 19 at slide 1.
        double knobX = x + h / 2D + (w - h) * slide;
        double knobY = y + h / 2D;
        Ui.circleAA(g, knobX, knobY + 0.8, 5, 0x50000000);
        Ui.circleAA(g, knobX, knobY, 5, EssentialPalette.TOGGLE_FOREGROUND);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        press();
    }

    private void press() {
        value = !value;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onChange.accept(value);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
