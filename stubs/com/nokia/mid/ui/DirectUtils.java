/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Written from this project's callers only. MIDP Graphics has no alpha, so the DirectGraphics it
 * returns sets the RGB part of an ARGB colour on the Graphics it wraps and drops the alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // For example, 0x80FF0000 becomes 0xFF0000 and draws opaque red.
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
