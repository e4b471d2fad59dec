/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members the
 * game calls; DirectUtils hands out the working implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the colour with its alpha byte, so the fills after it are translucent. */
    void setARGBColor(int argbColor);

    /** Draws width x height pixels of the given format (444: 4 bits each of red, green, blue). */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    /** Reads back width x height pixels of the screen in the given format. */
    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format);
}
