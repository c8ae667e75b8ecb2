// Stand-in for Mojang's NativeImage (an RGBA pixel array in memory; PNG read through javax.imageio; upload does nothing).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** Pixels in the game's ABGR order (alpha in the top byte, red in the lowest). */
    private final int[] pixels;
    public int uploads;

    /**
     * The useCalloc flag is ignored and pixels always start zeroed, unlike the game's
     * uninitialised malloc path.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read(InputStream): decodes a PNG. */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
                image.pixels[y * image.width + x] = abgr;
            }
        }
        return image;
    }

    public int m_84982_() { return this.width; }

    public int m_85084_() { return this.height; }

    public int m_84985_(int x, int y) {
        check(x, y);
        return this.pixels[y * this.width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        this.pixels[y * this.width + x] = abgr;
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
    }

    /** upload(level, x, y, skipPixels, skipRows, width, height, mipmap, autoClose) */
    public void m_85003_(int level, int x, int y, int skipPixels, int skipRows, int width, int height,
            boolean mipmap, boolean autoClose) {
        this.uploads++;
    }

    /** upload(level, x, y, skipPixels, skipRows, width, height, blur, clamp, mipmap, autoClose) */
    public void m_85013_(int level, int x, int y, int skipPixels, int skipRows, int width, int height,
            boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        this.uploads++;
    }

    @Override
    public void close() {
    }
}
