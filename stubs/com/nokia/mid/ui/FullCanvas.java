/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * Written from this project's callers only: an abstract Canvas that runs full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, which throws on addCommand, this one accepts commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
