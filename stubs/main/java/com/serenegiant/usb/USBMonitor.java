/*
 * Stand-in for the UVC camera library's USBMonitor (not served by any registry): a small working
 * replacement over Android's UsbManager, written from MainActivity's calls. It reports attached
 * devices, asks for permission and hands a connected device to the listener.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns USB attach, detach and permission broadcasts into listener calls, and keeps a map from
 * device name to control block so that a detach also reports the matching disconnect; unlike the
 * library, its control blocks hold no opened connection, because connect never calls
 * UsbManager.openDevice.
 */
public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The handle of one connected device, handed to onConnect and onDisconnect. */
    public static final class UsbControlBlock {
        UsbControlBlock() {
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> connected = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (connected) {
                    block = connected.remove(device.getDeviceName());
                }
                if (block != null) {
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Starts watching attach and detach, then reports the devices already attached. */
    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        registered = true;
        for (UsbDevice device : getDeviceList()) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public void destroy() {
        unregister();
        synchronized (connected) {
            connected.clear();
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public int getDeviceCount() {
        return usbManager.getDeviceList().size();
    }

    /**
     * Connects at once when permission is held, else asks UsbManager and connects when it is
     * granted. Returns true when the request could not be made.
     */
    public boolean requestPermission(UsbDevice device) {
        if (device == null) {
            return true;
        }
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, permissionIntent);
        }
        return false;
    }

    private void connect(UsbDevice device) {
        // The library's control block opens the device and exposes its connection, but this block
        // is created empty and carries nothing.
        UsbControlBlock block = new UsbControlBlock();
        synchronized (connected) {
            connected.put(device.getDeviceName(), block);
        }
        listener.onConnect(device, block, true);
    }
}
