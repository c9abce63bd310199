// Stand-in for Minecraft's KeyEvent: a GLFW key code (256 Escape, 257 Enter, 259 Backspace) with its scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
