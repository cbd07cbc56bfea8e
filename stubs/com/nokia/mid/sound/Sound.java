/*
 * Stand-in for the Nokia sound API class com.nokia.mid.sound.Sound, which no registry serves.
 * Written from this project's callers only. The tone player is a device: this plain stand-in keeps
 * its gain and playing state and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private int gain;
    private boolean playing;

    /**
     * The tone data and format are dropped, and play ignores its loop count; the Nokia class plays
     * that tone data.
     */
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
