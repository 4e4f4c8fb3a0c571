// Stands in for the phone's Nokia UI API (com.nokia.mid.ui): a plain stand-in written on
// MicroEmulator's MIDP classes, not the vendor's code.
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extra drawing on a MIDP Graphics. A manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL plus a
 * rotation of 0, 90, 180 or 270 degrees counter-clockwise; the rotation is done first, then the
 * flips. Drawing goes through the AWT Graphics2D under MicroEmulator's Graphics, so translate,
 * clip and alpha blending apply as for Graphics. Its public methods are called by reflection
 * because the MIDlet's class loader has its own copies of MicroEmulator's classes.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;
    private final Graphics2D awt;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
        awt = (Graphics2D)call(graphics, "getGraphics");
    }

    // The graphics' AWT Graphics2D, and the image under it: getImage().getImage().
    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        }
        catch(Exception e) {
            throw new IllegalStateException("not MicroEmulator J2SE graphics: " + e);
        }
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        draw(argb, 0, w, x, y, w, h, anchor, manipulation);
    }

    /**
     * Draws 4444 ARGB pixels. Without transparency the alpha nibble is ignored (opaque).
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        checkFormat(format);
        // An empty or negative area draws nothing.
        if(width <= 0 || height <= 0)
            return;
        int[] argb = new int[width * height];
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                if(!transparency)
                    p |= 0xf000;
                argb[row * width + col] = expand(p, 12) | expand(p, 8) | expand(p, 4) | expand(p, 0);
            }
        }
        draw(argb, 0, width, x, y, width, height, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Reads back what has been drawn so far (screen or image), as 4444 ARGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        checkFormat(format);
        BufferedImage target = (BufferedImage)call(call(graphics, "getImage"), "getImage");
        x += (int)awt.getTransform().getTranslateX();
        y += (int)awt.getTransform().getTranslateY();
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int px = x + col;
                int py = y + row;
                int p = 0;
                if(px >= 0 && py >= 0 && px < target.getWidth() && py < target.getHeight())
                    p = target.getRGB(px, py);
                pixels[offset + row * scanlength + col] = (short)((p >>> 16 & 0xf000) | (p >> 12 & 0xf00) | (p >> 8 & 0xf0) | (p >> 4 & 0xf));
            }
        }
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        Color old = awt.getColor();
        awt.setColor(new Color(argbColor, true));
        awt.fillPolygon(xs, ys, nPoints);
        awt.setColor(old);
    }

    // One 4-bit channel of a 4444 pixel, at its place in an 8888 pixel.
    private static int expand(int pixel, int shift) {
        int n = pixel >> shift & 0xf;
        return (n << 4 | n) << shift * 2;
    }

    private static void checkFormat(int format) {
        if(format != TYPE_USHORT_4444_ARGB)
            throw new IllegalArgumentException("format " + format);
    }

    private void draw(int[] argb, int offset, int scanlength, int x, int y, int w, int h, int anchor, int manipulation) {
        int rotation = manipulation & 0x1fff;
        if(rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
            throw new IllegalArgumentException("manipulation " + manipulation);
        boolean turned = rotation == 90 || rotation == 270;
        int dw = turned ? h : w;
        int dh = turned ? w : h;
        BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
        for(int sy = 0; sy < h; sy++) {
            for(int sx = 0; sx < w; sx++) {
                int dx = sx;
                int dy = sy;
                if(rotation == 90) {
                    dx = sy;
                    dy = w - 1 - sx;
                }
                else if(rotation == 180) {
                    dx = w - 1 - sx;
                    dy = h - 1 - sy;
                }
                else if(rotation == 270) {
                    dx = h - 1 - sy;
                    dy = sx;
                }
                if((manipulation & FLIP_HORIZONTAL) != 0)
                    dx = dw - 1 - dx;
                if((manipulation & FLIP_VERTICAL) != 0)
                    dy = dh - 1 - dy;
                out.setRGB(dx, dy, argb[offset + sy * scanlength + sx]);
            }
        }
        if((anchor & Graphics.HCENTER) != 0)
            x -= dw / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= dw;
        if((anchor & Graphics.VCENTER) != 0)
            y -= dh / 2;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= dh;
        awt.drawImage(out, x, y, null);
    }
}
