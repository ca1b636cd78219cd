/*
 * Stand-in for the UVC camera library's UVCCamera (not served by any registry): a plain stand-in
 * for the camera device and its native preview. It shows no picture, so every call is accepted
 * and does nothing.
 */
package com.serenegiant.usb;

import android.view.Surface;

public class UVCCamera {
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
    }

    public void setPreviewSize(int width, int height, int mode) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void close() {
    }

    public void destroy() {
    }

    public void setStatusCallback(Object callback) {
    }

    public void setButtonCallback(Object callback) {
    }
}
