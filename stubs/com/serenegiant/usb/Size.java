/*
 * Stand-in for the UVC camera library's preview size (the library is not served by any registry
 * here): one frame size that the camera supports.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
