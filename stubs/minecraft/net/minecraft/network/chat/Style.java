// Stand-in for Minecraft's Style: only underlining, which nothing here draws.
package net.minecraft.network.chat;

public record Style(boolean underlined) {
    public static final Style EMPTY = new Style(false);

    public Style withUnderlined(boolean underlined) {
        return new Style(underlined);
    }
}
