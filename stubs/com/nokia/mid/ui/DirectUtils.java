package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's UI extension, which no package registry serves. The game asks
 * for the extended graphics once and never uses the result, so the plain Graphics is handed back.
 */
public final class DirectUtils {

    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
