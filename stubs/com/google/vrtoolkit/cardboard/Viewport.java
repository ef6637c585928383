// A plain stand-in for the Cardboard SDK's Viewport, which no registry serves: a rectangle of the
// surface.
package com.google.vrtoolkit.cardboard;

public class Viewport {
    public int x, y, width, height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
