// Stand-in for Minecraft's ToastManager: toasts stacked down the top right corner, updated and drawn each frame until they hide.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

public class ToastManager {
    private record Shown(Toast toast, long since) {
    }

    private final Minecraft minecraft;
    private final List<Shown> shown = new CopyOnWriteArrayList<>();

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        shown.add(new Shown(toast, Util.getMillis()));
    }

    public double getNotificationDisplayTimeMultiplier() {
        // Always 1.0 here; the real manager reads the notification display time option.
        return 1.0;
    }

    public List<Toast> visibleToasts() {
        return shown.stream().map(Shown::toast).toList();
    }

    public void render(GuiGraphicsExtractor graphics, int screenWidth) {
        long now = Util.getMillis();
        int y = 0;
        // All toasts draw at once here; the real manager queues the overflow and slides toasts in.
        for (Shown entry : shown) {
            long visibleMillis = now - entry.since();
            entry.toast().update(this, visibleMillis);
            if (entry.toast().getWantedVisibility() == Toast.Visibility.HIDE) {
                shown.remove(entry);
                continue;
            }
            graphics.pose().pushMatrix();
            graphics.pose().translate(screenWidth - entry.toast().width(), y);
            entry.toast().extractRenderState(graphics, minecraft.font, visibleMillis);
            graphics.pose().popMatrix();
            y += entry.toast().height();
        }
    }
}
