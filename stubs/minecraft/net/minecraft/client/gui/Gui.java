// Stand-in for Minecraft's Gui: the open screen and the toasts over it.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toastManager;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.toastManager = new ToastManager(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** Shows the screen, or the game when null; outside a world, null shows the title screen. */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, minecraft.guiWidth(), minecraft.guiHeight());
        }
    }
}
