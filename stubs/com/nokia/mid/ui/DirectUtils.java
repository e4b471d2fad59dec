/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. getDirectGraphics wraps
 * the emulator's Graphics: pixels in format 444 are drawn through an RGB image, so they are clipped
 * like any drawing, and are read back from the screen's image (org.microemu.device.DisplayGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void setARGBColor(int argbColor) {
                try {
                    // The emulator's Graphics paints with an AWT Graphics2D, which keeps alpha.
                    Object awt = g.getClass().getMethod("getGraphics").invoke(g);
                    ((java.awt.Graphics) awt).setColor(new java.awt.Color(argbColor, true));
                } catch (Exception e) {
                    g.setColor(argbColor);
                }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit field n becomes the 8-bit value n * 17 (0xF gives 0xFF).
                        rgb[row * width + col] = 0xFF000000 | ((p >> 8) & 0xF) * 0x110000
                                | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, false), x, y,
                        Graphics.LEFT | Graphics.TOP);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                    int width, int height, int format) {
                int[] rgb = new int[width * height];
                ((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = rgb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((p >> 12) & 0xF00)
                                | ((p >> 8) & 0xF0) | ((p >> 4) & 0xF));
                    }
                }
            }
        };
    }
}
