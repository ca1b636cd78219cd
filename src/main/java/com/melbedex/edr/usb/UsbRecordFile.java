/*
 * Plain holder for one stored record file: its index, file type, duration and name. Only the index
 * can change after construction.
 */
package com.melbedex.edr.usb;

/**
 * Record file attribute.
 */

public class UsbRecordFile {

  /**
   * PlaybackDialog passes this as the position of the action 1 event when the row is tapped.
   */
  private long index;
  private int fileType;
  /**
   * PlaybackDialog shows this as whole seconds, so 15 becomes "15s", and hides it for type 2.
   */
  private int time;
  private String fileName;

  public UsbRecordFile() {
  }

  public UsbRecordFile(long index, int fileType, int time, String fileName) {
    this.index = index;
    this.fileType = fileType;
    this.time = time;
    this.fileName = fileName;
  }

  public long getIndex() {
    return index;
  }

  public void setIndex(long index) {
    this.index = index;
  }

  public int getFileType() {
    return fileType;
  }

  public int getTime() {
    return time;
  }


  public String getFileName() {
    return fileName;
  }

  @Override
  public String toString() {
    return "UsbRecordFile{" +
        "index=" + index +
        ", fileType=" + fileType +
        ", time=" + time +
        ", fileName='" + fileName + '\'' +
        '}';
  }
}
