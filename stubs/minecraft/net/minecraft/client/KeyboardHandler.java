// Stand-in for Minecraft's KeyboardHandler: the clipboard, held in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String value) {
        clipboard = value;
    }

    public String getClipboard() {
        return clipboard;
    }
}
