package com.melbedex.edr.usb;

/**
 * The parameters of one control transfer to the dashcam, in the order controlTransfer takes them.
 */

public class RecordMode {

  private int requestType;
  private int request;
  private int value;
  int index;
  private byte[] buffer;
  private int length;
  private int timeout;

  /**
   * Builds the fixed parameter set for a command number. Every command starts with length 1,
   * timeout 0, index 0x400 (1024) and buffer byte 0. The switch then sets the value, the buffer
   * byte and the header type.
   */
  public RecordMode(int command, boolean isExtends) {
    int headerType = 0;
    buffer = new byte[1];
    buffer[0] = 0x00;
    length = 0x01;
    timeout = 0x00;
    index = 0x400;
    // isExtends adds 0x5000 to the value. For example, command 0x0A gives 0xB00 + 0x5000 =
    // 0x5B00 (23296). Commands 0x12, 0x15 and 0x16 and unknown numbers ignore it.
    switch (command) {
      case 0:
        value = 0x700;
        if (isExtends) {
          value = value + 0x5000;
        }
        buffer[0] = 0x01;
        break;
      case 1:
        value = 0x700;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x02:
        value = 0x600;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x03:
        value = 0x600;
        buffer[0] = 0x1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x04:
        value = 0x700;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x05:
        value = 0x500;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x06:
        value = 0x500;
        buffer[0] = 0x01;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x07:
        value = 0x500;
        buffer[0] = 0x02;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x08:
        value = 0x500;
        buffer[0] = 0x03;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x09:
        value = 0x500;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0A:
        value = 0xB00;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0B:
        value = 0xB00;
        buffer[0] = 0x01;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0C:
        value = 0x400;
        buffer[0] = 0x01;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0D:
        value = 0x600;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0E:
        value = 0xA00;
        buffer[0] = 0x01;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x0F:
        value = 0x900;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x10:
        value = 0x700;
        buffer[0] = 0x02;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x11:
        value = 0x700;
        buffer[0] = 0x03;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      // Keeps every default: value 0, buffer byte 0 and header type 0.
      case 0x12:
        break;
      case 0x13:
        value = 0xB00;
        buffer[0] = 0x00;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x14:
        value = 0xE00;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      // The value stays zero whatever isExtends is.
      case 0x15:
        value = 0;
        buffer[0] = 0x46;
        break;
      case 0x16:
        value = 0;
        headerType = 1;
        break;
      case 0x17:
        value = 0x1000;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      case 0x18:
        value = 0xF00;
        headerType = 1;
        if (isExtends) {
          value = value + 0x5000;
        }
        break;
      // Unknown commands behave like 0x12: value 0, buffer byte 0, headers 0x21/1.
      default:
        break;
    }
    // Header type 1 gives 0xA1/0x81. All other commands keep type 0, which gives 0x21/1.
    if (headerType == 0) {
      requestType = 0x21;
      request = 1;
    } else if (headerType == 1) {
      requestType = 0xA1;
      request = 0x81;
    } else if (headerType == 2) {
      requestType = 0xA1;
      request = 0x87;
    }
  }

  public int getRequestType() {
    return requestType;
  }

  public int getRequest() {
    return request;
  }

  public int getValue() {
    return value;
  }

  public int getIndex() {
    return index;
  }

  /**
   * Returns the internal array, so a caller that writes to it changes this transfer.
   */
  public byte[] getBuffer() {
    return buffer;
  }

  public int getLength() {
    return length;
  }

  public int getTimeout() {
    return timeout;
  }

}
