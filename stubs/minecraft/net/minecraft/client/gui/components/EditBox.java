// Stand-in for Minecraft's EditBox: a one-line text field with a cursor and a length limit.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPosition;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPosition = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    /**
     * extendSelection is ignored because there is no selection here; the real field extends or
     * clears a highlighted selection.
     */
    public void moveCursorTo(int position, boolean extendSelection) {
        cursorPosition = Math.max(0, Math.min(value.length(), position));
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    private void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char character : text.toCharArray()) {
            if (character >= ' ' && character != 127 && character != '\u00A7') {
                allowed.append(character);
            }
        }
        String inserted = allowed.substring(0, Math.min(allowed.length(), maxLength - value.length()));
        value = value.substring(0, cursorPosition) + inserted + value.substring(cursorPosition);
        cursorPosition += inserted.length();
    }

    @Override
    public boolean charTyped(char character) {
        if (!visible || !isFocused()) {
            return false;
        }
        // There is no editable flag, filter or responder here; the real field rejects input when
        // it is not editable, filters new values and notifies its responder.
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Keys held with Ctrl get no special handling here; the real field also moves and deletes
        // by word and handles select-all, copy, cut and paste.
        switch (event.key()) {
            case 259 -> {
                if (cursorPosition > 0) {
                    value = value.substring(0, cursorPosition - 1) + value.substring(cursorPosition);
                    cursorPosition--;
                }
            }
            case 261 -> {
                if (cursorPosition < value.length()) {
                    value = value.substring(0, cursorPosition) + value.substring(cursorPosition + 1);
                }
            }
            case 262 -> moveCursorTo(cursorPosition + 1, false);
            case 263 -> moveCursorTo(cursorPosition - 1, false);
            case 268 -> moveCursorTo(0, false);
            case 269 -> moveCursorTo(value.length(), false);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int offset = (int) event.x() - textLeft();
        moveCursorTo(font.plainSubstrByWidth(value, Math.max(0, offset)).length(), false);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        }
        // The tail of a long value stays in view, as the cursor is usually at the end.
        String shown = value;
        while (font.width(shown) > getWidth() - (textLeft() - getX())) {
            shown = shown.substring(1);
        }
        if (!shown.isEmpty()) {
            graphics.text(font, shown, textLeft(), bordered ? getY() + (getHeight() - 8) / 2 : getY(), active ? textColor : textColorUneditable);
        }
    }

    private int textLeft() {
        return bordered ? getX() + 4 : getX();
    }
}
