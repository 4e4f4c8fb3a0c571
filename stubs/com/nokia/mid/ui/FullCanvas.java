// Stands in for the phone's Nokia UI API (com.nokia.mid.ui): a plain stand-in written on
// MicroEmulator's MIDP classes, not the vendor's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. Full screen mode is set before anything asks for the
 * size, so getWidth() and getHeight() give the whole screen already in a subclass constructor.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
