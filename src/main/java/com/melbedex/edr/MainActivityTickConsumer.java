package com.melbedex.edr;

/**
 * Forwards each value to MainActivity.access$4900, and a non-Long argument throws
 * ClassCastException.
 */
final class MainActivityTickConsumer implements a.a.d.d {
  private final MainActivity activity;

  private MainActivityTickConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static a.a.d.d create(MainActivity activity) {
    return new MainActivityTickConsumer(activity);
  }

  @Override
  public void a(Object arg0) {
    MainActivity.access$4900(activity, (Long) arg0);
  }
}
