package com.melbedex.edr;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbDeviceFunction implements a.a.d.e {

  private final MyReceiver receiver;
  private final UsbDevice device;
  private final UsbManager manager;
  private UsbDeviceFunction(MyReceiver receiver, UsbDevice device, UsbManager manager) {
    this.receiver = receiver;
    this.device = device;
    this.manager = manager;
  }
  public static a.a.d.e of(MyReceiver receiver, UsbDevice device, UsbManager manager) {
    return new UsbDeviceFunction(receiver,device, manager);
  }

  /**
   * The argument must be an Integer. The result is whatever MyReceiver.access$2000 returns for
   * this receiver, device and manager.
   */
  @Override
  public Object a(Object isInitialized)  {
    return MyReceiver.access$2000(receiver, device, manager, (Integer) isInitialized);
  }
}
