/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry
 * serves. Written from this project's callers only: the one member they call.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the drawing colour, given as 0xAARRGGBB. */
    void setARGBColor(int argb);
}
