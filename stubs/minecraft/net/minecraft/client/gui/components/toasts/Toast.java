// Stand-in for Minecraft's Toast: a notification in the top right corner, drawn while it wants to be shown.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long visibleMillis);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleMillis);

    Object getToken();

    int width();

    int height();
}
