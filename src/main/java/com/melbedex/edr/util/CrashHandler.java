/*
 * Lazily created singleton. Once init installs it as the default uncaught-exception handler, a
 * crash appends a report to a timestamped text file in the EDR_LOG folder under the public
 * Documents directory, then prints the trace and kills its own process. The report holds the
 * current date, the exception message and one line per stack frame.
 */
package com.melbedex.edr.util;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * To intercept uncaught program exception.
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private Thread.UncaughtExceptionHandler defaultHandler;


  private static CrashHandler instance;

  private Context context;


  private SimpleDateFormat dateFormat;

  private Properties properties = new Properties();

  private CrashHandler() {
  }

  /**
   * The instance is created on the first call without locking, and later calls return the same
   * object.
   */
  public static CrashHandler getInstance() {
    if (instance == null) {
      instance = new CrashHandler();
    }
    return instance;
  }


  /**
   * Must run before any crash, because it also creates dateFormat, which uncaughtException needs
   * for the file name.
   */
  public void init(Context context) {
    this.context = context;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
    // hh is the 12-hour field, so crashes at the same clock time in the morning and the evening
    // get the same file name.
    dateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
  }

  public boolean isSdCardMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    if (Environment.getExternalStorageDirectory() != null) {
      File appDirectory =
          new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
              "EDR_LOG");
      boolean isExistDirectory = appDirectory.exists();
      // A failed mkdirs is only logged; the file write below then fails and is caught.
      if (!isExistDirectory) {
        isExistDirectory = appDirectory.mkdirs();
      }
      Log.e("aaa",
          appDirectory.getAbsolutePath() + "  " + isExistDirectory + "   " + isSdCardMounted());

      try {
        File file = new File(appDirectory, dateFormat.format(System.currentTimeMillis()) + ".txt");
        if (!file.exists()) {
          Log.e("CrashHandler",
              "uncaughtException: " + file.createNewFile() + " " + file.getAbsolutePath());
        }

        // Opens in append mode, so reports that share a file name stack up in one file.
        FileWriter writer = new FileWriter(file, true);
        writer.write(new Date() + "\n");
        StackTraceElement[] traceElements = ex.getStackTrace();
        writer.write(ex.getMessage() + "\n");
        for (int i = 0; i < traceElements.length; i++) {
          writer.write(
              "file:" + traceElements[i].getFileName() + " class:" + traceElements[i].getClassName()
                  + " method:" + traceElements[i].getMethodName() + " line:"
                  + traceElements[i].getLineNumber() + "\n");
        }
        writer.write("\n");
        writer.close();
      } catch (IOException e) {
        Log.e("crash handler", "load file failed...", e);
      }
    }
    // Runs whether or not the report was written, and the process then ends.
    ex.printStackTrace();
    Process.killProcess(Process.myPid());
  }
}
