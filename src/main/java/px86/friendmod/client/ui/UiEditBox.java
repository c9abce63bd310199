package px86.friendmod.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import px86.friendmod.compat.Draw;

/**
 * Essential input well: dark rounded input with a 1px outline; the outline turns blue while the
 * field has focus, and an optional placeholder renders in the Essential mid-dark gray.
 */
public class UiEditBox extends EditBox {
    /**
     * The text area starts 6px inside the box. The constructor also trims 4px from the right.
     */
    private static final int TEXT_INSET = 6;

    private final int boxX;
    private final int boxWidth;
    private final Font font;
    private Component placeholder;

    public UiEditBox(Font font, int x, int y, int width, int height, Component message) {
        // The inner field is inset while the drawn box keeps the full x and width. A 200-wide box
        // at x gives a field at x + 6, 190 wide.
        super(font, x + TEXT_INSET, y, width - TEXT_INSET - 4, height, message);
        this.boxX = x;
        this.boxWidth = width;
        this.font = font;
        // The vanilla border is turned off because renderChrome draws the box and outline.
        this.setBordered(false);
        this.setTextColor(EssentialPalette.TEXT_HIGHLIGHT);
        this.setTextColorUneditable(EssentialPalette.TEXT_MID_GRAY);
    }

    public void setPlaceholder(String placeholder) {
        // Null or blank input clears the placeholder.
        this.placeholder = (placeholder == null || placeholder.isBlank()) ? null : Component.literal(placeholder);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        Draw g = new Draw(graphics);
        renderChrome(g);
        // Paint the box first, then shift the real text down so it sits vertically centered in the well.
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0f, textOffsetY());
        super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
        graphics.pose().popMatrix();
        renderPlaceholder(g);
    }

    private int textOffsetY() {
        // Assumes 8px text. A 20px field gives an offset of 6.
        return (this.getHeight() - 8) / 2;
    }

    private void renderPlaceholder(Draw g) {
        // The placeholder shows only while the field is empty.
        if (placeholder == null || !this.getValue().isEmpty()) {
            return;
        }
        // Drawn after the pose is popped, so it adds textOffsetY itself to match the real text.
        g.text(font, placeholder, this.getX() + 1, this.getY() + textOffsetY(), EssentialPalette.TEXT_MID_DARK);
    }

    private void renderChrome(Draw g) {
        Ui.roundedRect(g, boxX, this.getY(), boxWidth, this.getHeight(), Ui.CORNER_RADIUS, EssentialPalette.INPUT_BACKGROUND);
        int outline = this.isFocused() ? EssentialPalette.BLUE_OUTLINE_BUTTON_OUTLINE : EssentialPalette.GRAY_OUTLINE;
        Ui.roundedOutline(g, boxX, this.getY(), boxWidth, this.getHeight(), Ui.CORNER_RADIUS, outline);
    }
}
