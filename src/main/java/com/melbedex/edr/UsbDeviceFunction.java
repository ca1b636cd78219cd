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
   * The argument, the time sync's result, must be an Integer. The result is whatever
   * MyReceiver.sendRecordCommand returns for this receiver, device and manager.
   */
  @Override
  public Object a(Object syncResult)  {
    return MyReceiver.sendRecordCommand(receiver, device, manager, (Integer) syncResult);
  }
}
