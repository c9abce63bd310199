// Stand-in for Minecraft's DynamicTexture: a texture whose pixels live in a NativeImage; nothing goes to a GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(String label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
