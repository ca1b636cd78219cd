/*
 * Stand-in for the UVC camera library's UVCCamera (not served by any registry): a plain stand-in
 * for the camera device and its native preview, keeping only the state the calls set.
 */
package com.serenegiant.usb;

import android.view.Surface;

public class UVCCamera {
    private USBMonitor.UsbControlBlock ctrlBlock;
    private Surface previewDisplay;
    private boolean previewing;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public void setPreviewSize(int width, int height, int mode) {
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    public synchronized void startPreview() {
        previewing = ctrlBlock != null && previewDisplay != null;
    }

    public synchronized void stopPreview() {
        previewing = false;
    }

    public synchronized void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public synchronized void destroy() {
        close();
        previewDisplay = null;
    }

    public void setStatusCallback(Object callback) {
    }

    public void setButtonCallback(Object callback) {
    }
}
