/*
 * Stand-in for the USB dashcam (a device, so nothing to fetch), for Robolectric. It is a UsbDevice
 * of class 239, subclass 2 with interface 0, known to Robolectric's UsbManager with permission;
 * DashcamConnection routes each control transfer of the app to answer(), which reads and changes
 * the state below as the dashcam's protocol says. Thread-safe: the app calls it from several
 * threads.
 */
package dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

public final class Dashcam {
    /** One recording on the card. */
    public static final class Record {
        public final int type;
        public final long id;
        public final int seconds;
        public final String title;

        Record(int type, long id, int seconds, String title) {
            this.type = type;
            this.id = id;
            this.seconds = seconds;
            this.title = title;
        }
    }

    private static volatile Dashcam current;

    /** The dashcam the connections talk to, or null. */
    public static Dashcam current() {
        return current;
    }

    private final UsbDevice device;
    private final Context context = RuntimeEnvironment.getApplication();

    // What the start or a test sets.
    public volatile boolean newRegisters;
    /** How many handshake read-backs go unanswered before it answers. */
    public volatile int refuseHandshakes;
    /** How many device opens fail (UsbManager gives null, as for a busy device) before one works. */
    public volatile int refuseOpens;
    /** Records the card index counts but that cannot be read. */
    public volatile int unreadableRecords;
    public volatile int type = 1;
    public volatile String version = "DVR-1.0.0";

    // The device's state, read and changed by transfers.
    public volatile int card = 1;
    public volatile boolean recording;
    public volatile boolean locked;
    public volatile boolean voiceOn = true;
    public volatile int mode;
    public volatile int deviceMode;
    public volatile int playState;
    public volatile long playingId = -1;
    public volatile int photos;
    public volatile int formats;
    public volatile int clockWrites;
    public volatile byte[] clock;
    public volatile boolean attached;

    private final List<Record> records = new ArrayList<>();
    private final Set<Integer> selectors = new HashSet<>();
    private boolean handshakeWritten;
    private int listType;
    private int listCursor;

    private Dashcam() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "UVC", 14, 1, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "dashcam", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1,
                "Stand-in", "Dashcam", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Returns the fixed serial to whatever package asks, with no permission
                        // check, unlike the platform's reader, which can refuse a package that
                        // lacks access to the device.
                        return "0001";
                    }
                });
    }

    /** A new dashcam, made the current one; not attached yet. */
    public static Dashcam create() {
        current = new Dashcam();
        return current;
    }

    public UsbDevice device() {
        return device;
    }

    public synchronized void addRecord(int type, long id, int seconds, String title) {
        records.add(new Record(type, id, seconds, title));
    }

    /** Every selector value the app has sent, as sent. */
    public synchronized Set<Integer> selectors() {
        return new HashSet<>(selectors);
    }

    /** Plugs the dashcam in: UsbManager lists it with permission and the attach broadcast goes out. */
    public void attach() {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        attached = true;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs it: UsbManager forgets it and the detach broadcast goes out. */
    public void detach() {
        attached = false;
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Answers one control transfer; returns the bytes moved, or -1 as a failed transfer. */
    synchronized int answer(int requestType, int request, int value, byte[] buffer, int length) {
        if (!attached) {
            return -1;
        }
        boolean read = requestType == 0xA1 && request == 0x81;
        if (!read && (requestType != 0x21 || request != 0x01)) {
            return -1;
        }
        if (value >= 0x5000 && !newRegisters) {
            return -1;
        }
        selectors.add(value);
        int selector = value >= 0x5000 ? value - 0x5000 : value;
        return read ? read(selector, buffer, length) : write(selector, buffer, length);
    }

    private int read(int selector, byte[] buf, int length) {
        switch (selector) {
            case 0x0000:
                if (!handshakeWritten) {
                    return -1;
                }
                if (refuseHandshakes > 0) {
                    refuseHandshakes--;
                    return -1;
                }
                buf[0] = (byte) (newRegisters ? 0x64 : 0x46);
                return 1;
            case 0x0700:
                byte[] status = {(byte) (recording ? 1 : 0), (byte) (locked ? 1 : 0), (byte) card};
                System.arraycopy(status, 0, buf, 0, Math.min(length, 3));
                return Math.min(length, 3);
            case 0x0600:
                buf[0] = (byte) (voiceOn ? 0 : 1);
                return 1;
            case 0x0500:
                buf[0] = (byte) mode;
                return 1;
            case 0x0900:
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, buf, 0, Math.min(text.length, length));
                return length;
            case 0x0B00:
                buf[0] = (byte) deviceMode;
                return 1;
            case 0x1000:
                buf[0] = (byte) type;
                return 1;
            case 0x0F00:
                return readPlayback(buf, length);
            default:
                return -1;
        }
    }

    private int readPlayback(byte[] buf, int length) {
        if (length == 1) {
            buf[0] = (byte) playState;
            return 1;
        }
        List<Record> list = listed();
        if (length == 2) {
            int count = list.size() + unreadableRecords;
            buf[0] = (byte) (count / 16);
            buf[1] = (byte) (count % 16);
            return 2;
        }
        if (length != 20 || listCursor >= list.size()) {
            return -1;
        }
        Record record = list.get(listCursor++);
        for (int i = 0; i < 4; i++) {
            buf[i] = (byte) (record.id >> (8 * i));
        }
        buf[4] = (byte) record.seconds;
        buf[5] = (byte) record.type;
        byte[] title = record.title.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(title, 0, buf, 6, Math.min(title.length, 12));
        return 20;
    }

    private List<Record> listed() {
        List<Record> list = new ArrayList<>();
        for (Record record : records) {
            if (record.type == listType) {
                list.add(record);
            }
        }
        return list;
    }

    private int write(int selector, byte[] buf, int length) {
        int b = buf[0];
        switch (selector) {
            case 0x0000:
                handshakeWritten = length == 2 && buf[0] == 0x46 && buf[1] == 0x64;
                return length;
            case 0x0700:
                if (b == 0 || b == 1) {
                    recording = b == 1;
                } else if (b == 2 || b == 3) {
                    locked = b == 2;
                } else {
                    return -1;
                }
                return 1;
            case 0x0600:
                voiceOn = b == 0;
                return 1;
            case 0x0500:
                if (b < 0 || b > 3) {
                    return -1;
                }
                mode = b;
                return 1;
            case 0x0400:
                photos++;
                return 1;
            case 0x0A00:
                formats++;
                records.clear();
                card = 1;
                return 1;
            case 0x0B00:
                switchDeviceMode(b);
                return 1;
            case 0x0C00:
                if (length != 6) {
                    return -1;
                }
                clock = java.util.Arrays.copyOf(buf, 6);
                clockWrites++;
                return 6;
            case 0x0F00:
                return writePlayback(buf, length);
            default:
                return -1;
        }
    }

    private int writePlayback(byte[] buf, int length) {
        if (length == 1) {
            playState = buf[0];
            if (buf[0] == 0) {
                playingId = -1;
            }
            return 1;
        }
        if (length == 2 && buf[0] == 3) {
            listType = buf[1];
            listCursor = 0;
            return 2;
        }
        if (length == 2 && buf[0] == 4) {
            return 2;
        }
        if (length == 6 && buf[0] == 5) {
            playingId = ((buf[2] & 0xFFL) << 24) | ((buf[3] & 0xFF) << 16) | ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
            playState = 0;
            return 6;
        }
        return -1;
    }

    /** A type-1 camera that changes mode leaves the bus and comes back, as a real one does. */
    private void switchDeviceMode(int newMode) {
        boolean changed = deviceMode != newMode;
        deviceMode = newMode;
        if (changed && type == 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    detach();
                    attach();
                }
            });
        }
    }
}
