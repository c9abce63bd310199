// Stand-in for blaze3d's NativeImage: ARGB pixels held in memory, PNG read through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The format and useCalloc arguments are ignored here: pixels always sit in a Java int array
     * rather than native memory.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage result = new NativeImage(Format.RGBA, image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), result.pixels, 0, image.getWidth());
        return result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /**
     * Frees nothing in this stub, unlike the real NativeImage, which releases its native pixel
     * memory on close.
     */
    @Override
    public void close() {
    }
}
