/*
 * Draws animation frames cut from a single PNG. The constructor reads per-frame metrics from a
 * stream: a frame-count byte, a 16-bit little-endian source x per frame, then signed x and y
 * offsets, then widths and heights as unsigned bytes. Drawing clips to the frame's rectangle at
 * the position plus offsets, then shifts the whole image left by the frame's source x so only that
 * frame shows. frame must stay below frameCount.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite  {  

    public int posX, posY;
    public int frame, frameCount; 
    public boolean visible = true;
    int bottom;
    
    private Image image;

   
    private short[] anchorX;
    private byte[] offsetX, offsetY;      
    private short[] width;
    private short[] height;

    public Sprite(String name, InputStream in) {
        try {
            image = Image.createImage(name + ".png"); 
            frameCount = in.read();
            anchorX = new short[frameCount];
            width = new short[frameCount];
            height = new short[frameCount];
            offsetX = new byte[frameCount];
            offsetY = new byte[frameCount];
            int index = 0;
            do {
                // Low byte first, so the bytes 0x10, 0x01 give 272.
                anchorX[index] = (short)(in.read() + (in.read() << 8));
                ++index;
            } while (index < frameCount);
            DataInputStream data = new DataInputStream(in);
            data.readFully(offsetX);
            data.readFully(offsetY);     
            index = 0;
            do {
                // Width and height are single bytes, so at most 255 pixels.
                width[index] = (short)in.read();
                ++index;
            } while (index < frameCount);            
            index = 0;
            do {
                height[index] = (short)in.read();
                ++index;
            } while (index < frameCount);
            posY = 0;
            posX = 0;
            frame = 0;            
        } catch (final Exception e) {
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
 
    public void draw(Graphics g) {
        if (visible) {
            final int x = posX + offsetX[frame];
            final int y = posY + offsetY[frame];
            g.setClip(x, y, width[frame], height[frame]);
            // The clip set here stays on g after the call.
            g.drawImage(image, x - anchorX[frame], y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public void drawClipped(Graphics g) {
        if (visible) {
        	bottom = posY + offsetY[frame] + height[frame];
        	// Skips frames that end above y 0 or start below y 111.
        	if (bottom < 0 || posY + offsetY[frame] > 111)
        	    return;
            final int x = posX + offsetX[frame];
            final int y = posY + offsetY[frame];
            // Trims the clip so the frame ends at y 112. For example, top 100 and height 20 give
            // bottom 120, so the clip height becomes 20 − 8 = 12.
            if (bottom > 111)
            	g.setClip(x, y, width[frame], height[frame] - (bottom - 112));
            else
                g.setClip(x, y, width[frame], height[frame]);
            g.drawImage(image, x - anchorX[frame], y, 0);
        }
    }
    
}
