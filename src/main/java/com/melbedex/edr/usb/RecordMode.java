package com.melbedex.edr.usb;

/**
 * Video recording basic parameters setting
 */

public class RecordMode {

  private int headerA;
  private int headerB;
  private int frameSize;  //Video stream data size
  /**
   * Buffer size
   */
  int bufferSize;
  private byte[] flags;
  private int channel;
  private int offset;

  /**
   * Builds the fixed parameter set for a mode number. Every mode starts with channel 1, offset 0,
   * buffer 0x400 (1024) and flag byte 0. The switch then sets the frame size, the flag byte and
   * the header type.
   */
  public RecordMode(int recordMode, boolean isExtends) {
    final int modeOff = 0;
    final int modeOn = 1;
    final int modeAuto = 2;
    int headerType = 0;
    flags = new byte[1];
    flags[0] = 0x00;
    channel = 0x01;
    offset = 0x00;
    bufferSize = 0x400;
    // isExtends adds 0x5000 to the frame size. For example, mode 0x0A gives 0xB00 + 0x5000 =
    // 0x5B00 (23296). Modes 0x12, 0x15 and 0x16 and unknown numbers ignore it.
    switch (recordMode) {
      case 0:
        frameSize = 0x700;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        flags[0] = 0x01;
        break;
      case 1:
        frameSize = 0x700;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x02:
        frameSize = 0x600;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x03:
        frameSize = 0x600;
        flags[0] = 0x1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x04:
        frameSize = 0x700;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x05:
        frameSize = 0x500;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x06:
        frameSize = 0x500;
        flags[0] = 0x01;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x07:
        frameSize = 0x500;
        flags[0] = 0x02;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x08:
        frameSize = 0x500;
        flags[0] = 0x03;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x09:
        frameSize = 0x500;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0A:
        frameSize = 0xB00;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0B:
        frameSize = 0xB00;
        flags[0] = 0x01;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0C:
        frameSize = 0x400;
        flags[0] = 0x01;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0D:
        frameSize = 0x600;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0E:
        frameSize = 0xA00;
        flags[0] = 0x01;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x0F:
        frameSize = 0x900;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x10:
        frameSize = 0x700;
        flags[0] = 0x02;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x11:
        frameSize = 0x700;
        flags[0] = 0x03;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      // Keeps every default: frame size 0, flag 0 and header type 0.
      case 0x12:
        break;
      case 0x13:
        frameSize = 0xB00;
        flags[0] = 0x00;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x14:
        frameSize = 0xE00;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      // Frame size stays zero whatever isExtends is.
      case 0x15:
        frameSize = 0;
        flags[0] = 0x46;
        break;
      case 0x16:
        frameSize = 0;
        headerType = 1;
        break;
      case 0x17:
        frameSize = 0x1000;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      case 0x18:
        frameSize = 0xF00;
        headerType = 1;
        if (isExtends) {
          frameSize = frameSize + 0x5000;
        }
        break;
      // Unknown modes behave like 0x12: frame size 0, flag 0, headers 0x21/1.
      default:
        break;
    }
    // Header type 1 gives 0xA1/0x81. All other modes keep type 0, which gives 0x21/1.
    if (headerType == 0) {
      headerA = 0x21;
      headerB = 1;
    } else if (headerType == 1) {
      headerA = 0xA1;
      headerB = 0x81;
    } else if (headerType == 2) {
      headerA = 0xA1;
      headerB = 0x87;
    }
  }

  public int getHeaderA() {
    return headerA;
  }

  public int getHeaderB() {
    return headerB;
  }

  public int getFrameSize() {
    return frameSize;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  /**
   * Returns the internal array, so a caller that writes to it changes this mode.
   */
  public byte[] getFlags() {
    return flags;
  }

  public int getChannel() {
    return channel;
  }

  public int getOffset() {
    return offset;
  }

}
