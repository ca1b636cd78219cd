/*
 * Reacts to power and boot broadcasts for a USB device whose class is 239 and subclass 2.
 * Shutdown, screen-off, ACC-off and MCU state 1 only post PlaybackEvent(0) on the default
 * EventBus. Boot completed, ACC-on and MCU state 0 start a handshake instead. The handshake writes
 * two bytes, reads one byte back through readControlByte, and records in shared preferences
 * whether that byte was 100. It then hands off a write of the current time as six bytes. Each
 * transfer opens its own connection, claims interface 0, and releases and closes it afterwards.
 */
package com.melbedex.edr;

import a.a.c_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.melbedex.edr.usb.RecordMode;
import com.melbedex.edr.util.PlaybackEvent;
import com.melbedex.edr.util.PrefKeys;
import com.melbedex.edr.util.SharedPrefsUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Returns controlTransfer's result for the request RecordMode builds from ccValue: the byte
     * count, or a negative value when the transfer fails. It returns -2, with no transfer, when
     * the device is null or permission is missing.
     */
    final int sendControlRequest(int ccValue, UsbDevice device, UsbManager usbManager) {
        int ret = -2;
        if (device != null && usbManager.hasPermission(device)) {
            final RecordMode recordMode = new RecordMode(ccValue, false);
            final UsbInterface usbInterface = device.getInterface(0);
            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
            // Passing true asks Android to detach any kernel driver from the interface so the
            // claim can succeed.
            usbDeviceConnection.claimInterface(usbInterface, true);
            ret = usbDeviceConnection.controlTransfer(
                    recordMode.getRequestType(),
                    recordMode.getRequest(),
                    recordMode.getValue(),
                    recordMode.getIndex(),
                    recordMode.getBuffer(),
                    recordMode.getLength(),
                    recordMode.getTimeout()
            );
            // The interface is released and the connection closed after the transfer.
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();

        }
        return ret;
    }

    /**
     * The Integer argument is ignored; the call always sends RecordMode code 0 through
     * sendControlRequest and returns its result.
     */
    static Integer sendRecordCommand(MyReceiver receiver, UsbDevice device, UsbManager usbManager, Integer integer) {
        return receiver.sendControlRequest(0, device, usbManager);
    }

    /**
     * The context is not used; any subscriber on the default EventBus receives a PlaybackEvent
     * built with 0.
     */
    private void postPowerEvent(Context context) {
        org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(0));
    }

    /**
     * Runs on the caller's thread, so each attempt blocks for at least its 200 ms sleep; from
     * onReceive that is the main thread. When no matching device is attached or permission is
     * missing, nothing is sent and nothing waits.
     */
    private void startHandshake(final UsbManager usbManager, final Context context) {

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Set<String> keys = deviceList.keySet();
        UsbDevice device = null;
        for (String key : keys) {
            UsbDevice candidate = deviceList.get(key);
            Log.e("wo", "list: " + key + " " + candidate.toString());
            int deviceClass = candidate.getDeviceClass();
            int deviceSubclass = candidate.getDeviceSubclass();
            // The loop does not break, so with several matching devices the last one in the map's
            // iteration order is used.
            if (deviceClass == 239 && deviceSubclass == 2) {
                device = candidate;
                Log.e("aa", "list: " + device);
            }

        }

        // Makes up to five attempts; a valid reply ends the loop, and any other reply leads to the
        // next attempt.
        for (int i = 0; i < 5; i++) {
            if (device != null && usbManager.hasPermission(device)) {
                final UsbInterface usbInterface = device.getInterface(0);
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                // A null connection gets exactly one more open attempt; a second null skips this
                // attempt.
                if (usbDeviceConnection == null)
                    usbDeviceConnection = usbManager.openDevice(device);
                if (usbDeviceConnection == null)
                    continue;

                usbDeviceConnection.claimInterface(usbInterface, true);

                // Writes the two bytes 70 and 100 with value 0 and index 1024; a timeout of 0
                // makes the call wait without limit.
                usbDeviceConnection.controlTransfer(
                        0x21,
                        1,
                        0x0000,
                        1024,
                        new byte[]{70, 100},
                        2,
                        0
                );
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reads one byte with RecordMode code 22. The reply must equal one of the two
                // bytes just written; -2 (no device or permission) or any other value counts as a
                // failed attempt.
                int flag = readControlByte(22, device, usbManager);
                if (flag == 70 || flag == 100) {
                    // Only a reply of 100 stores true; a reply of 70 stores false.
                    SharedPrefsUtil.put(context, PrefKeys.newDeviceFlagKey, flag == 100);
                    Log.e("AAAAA", "握手验证: 通过" + (i + 1));
                    final UsbDevice finalDevice = device;
                    c_2.a(2L, TimeUnit.SECONDS).b(a.a.h.a_2.c()).a(new a.a.d.e<Long, Integer>() {
                        @Override
                        public Integer a(Long aLong) {
                            // Here -1 marks a missing device or permission, unlike the -2 used by
                            // sendControlRequest and readControlByte.
                            int ret = -1;
                            if (finalDevice != null && usbManager.hasPermission(finalDevice)) {
                                //执行控制传输
                                //1.得到usb接口
                                final UsbInterface usbInterface = finalDevice.getInterface(0);
                                //2.打开设备连接并获取usbdevixeconnection对象用来进行控制传输
                                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(finalDevice);
                                //3.独占接口
                                usbDeviceConnection.claimInterface(usbInterface, true);
                                //5.执行控制传输
                                byte[] buffer = new byte[6];
                                long l = System.currentTimeMillis();
                                // The pattern yields six two-digit fields separated by spaces, so
                                // split gives exactly six strings, one per buffer slot. Each is
                                // parsed as decimal, so "07" becomes 7, and every value stays
                                // below 100, so the byte cast keeps it unchanged.
                                String s = new SimpleDateFormat("yy MM dd HH mm ss").format(l);
                                String[] split = s.split(" ");
                                for (int j = 0; j < buffer.length; j++) {
                                    buffer[j] = (byte) (Integer.parseInt(split[j]) & 0xff);
                                }
                                // Value 0x0c00 marks this six-byte time write, distinct from the
                                // 0x0000 used by the handshake write.
                                ret = usbDeviceConnection.controlTransfer(
                                        0x21,  //requestType
                                        0x01,  //request
                                        0x0c00,   //value
                                        1024,   //index
                                        buffer,
                                        6,   //length
                                        0      //timeout
                                );
                                //6.释放Usb接口
                                usbDeviceConnection.releaseInterface(usbInterface);
                                usbDeviceConnection.close();
                            }
                            return ret;
                        }
                    }).a(UsbDeviceFunction.of(this, finalDevice, usbManager)).a(a.a.a.b.a_2.a()).b(new a.a.d.d<Integer>() {
                        @Override
                        public void a(Integer integer) {

                            Log.e("aaa", "accept: 开机同步时间完成");

                        }
                    });

                    // Stops the attempts after the first accepted reply, so the preference write
                    // and the time write happen once per handshake.
                    break;
                }

            }
        }


    }

    /**
     * Returns the first byte of the array RecordMode gave from getBuffer, read after the transfer.
     * It returns -2, with no transfer, when the device is null or permission is missing.
     */
    private int readControlByte(int ccValue, UsbDevice device, UsbManager usbManager) {
        int ret = -2;
        if (device != null && usbManager.hasPermission(device)) {
            //执行控制传输
            //1.得到usb接口
            //2.打开设备连接并获取usbdevixeconnection对象用来进行控制传输
            //3.独占接口
            //4.根据需求生成控制传输所需的协议
            final RecordMode recordMode = new RecordMode(ccValue, false);
            final byte[] buffer = recordMode.getBuffer();
            final UsbInterface usbInterface = device.getInterface(0);
            UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
            usbDeviceConnection.claimInterface(usbInterface, true);

            usbDeviceConnection.controlTransfer(
                    recordMode.getRequestType(),
                    recordMode.getRequest(),
                    recordMode.getValue(),
                    recordMode.getIndex(),
                    recordMode.getBuffer(),
                    recordMode.getLength(),
                    recordMode.getTimeout()
            );

            //6.释放Usb接口
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            // The controlTransfer result is not checked here, and the byte is signed, so a reply
            // above 127 comes back negative.
            ret = buffer[0];

        }
        return ret;
    }

    /**
     * The three if blocks are evaluated independently, but each action string matches only one
     * branch. For the MCU state change, extra_mcu_state defaults to 2 when missing, which matches
     * neither 0 nor 1, so such an intent does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("wocao", "onReceive: " + intent.getAction());
        if (android.text.TextUtils.equals(intent.getAction(), "android.intent.action.ACTION_SHUTDOWN") || android.text.TextUtils.equals(intent.getAction(), "android.intent.action.SCREEN_OFF")) {
            postPowerEvent(context);
        } else if (android.text.TextUtils.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            startHandshake(usbManager, context);
        }

        if (android.text.TextUtils.equals(intent.getAction(), "com.nwd.action.ACTION_MCU_STATE_CHANGE")) {
            byte extra = intent.getByteExtra("extra_mcu_state", (byte) 2);
            if (extra == 0) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                startHandshake(usbManager, context);
            } else if (extra == 1) {
                postPowerEvent(context);
            }
        }

        if (android.text.TextUtils.equals(intent.getAction(), "xy.android.acc.on")) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            startHandshake(usbManager, context);
        } else if (android.text.TextUtils.equals(intent.getAction(), "xy.android.acc.off")) {
            postPowerEvent(context);
        }
    }
}
