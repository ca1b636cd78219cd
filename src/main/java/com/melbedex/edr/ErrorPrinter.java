/*
 * Singleton callback that casts each object it receives to Throwable and prints that throwable's
 * stack trace.
 */
package com.melbedex.edr;

final class ErrorPrinter implements a.a.d.d {
  private static final ErrorPrinter INSTANCE = new ErrorPrinter();

  private ErrorPrinter() {
  }

  public static a.a.d.d getInstance() {
    return INSTANCE;
  }

  @Override
  public void a(Object arg0) {
    ((Throwable) arg0).printStackTrace();
  }
}
