// Stands in for the phone's Nokia UI API (com.nokia.mid.ui): a plain stand-in written on
// MicroEmulator's MIDP classes, not the vendor's code.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /**
     * A mutable image filled with argb that keeps its alpha, so drawing it shows through where
     * it is transparent. MicroEmulator's mutable images hold an opaque RGB BufferedImage in
     * their field img, and draw and paint on whatever that field holds; here it gets an ARGB one.
     * The field is reached by reflection because the MIDlet's class loader has its own copies
     * of MicroEmulator's classes.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, picture);
        }
        catch(Exception e) {
            throw new IllegalStateException("not a MicroEmulator J2SE image: " + e);
        }
        return image;
    }
}
