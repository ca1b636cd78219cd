/*
 * Public static key strings; recordFilesTableKey names the DAO session that PlaybackDialog
 * queries.
 */
package com.melbedex.edr.util;

public class PrefKeys {

  public static String fullscreenFlagKey = "SP_FULLSCREEN_FLAG";

  public static String recordFilesTableKey = "usbRecordFilesTable";

  public static String newDeviceFlagKey = "new_device_flag";
}
