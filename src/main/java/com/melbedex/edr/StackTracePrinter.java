/*
 * Single shared instance whose a method casts its argument to Throwable and prints that stack
 * trace to standard error.
 */
package com.melbedex.edr;

/**
 * To Print stack trace
 */

final class StackTracePrinter implements a.a.d.d {

  private static final StackTracePrinter INSTANCE = new StackTracePrinter();

  private StackTracePrinter() {

  }

  public static a.a.d.d getInstance() {
    return INSTANCE;
  }

  @Override
  public void a(Object throwable) {
    ((Throwable) throwable).printStackTrace();
  }
}
