package com.melbedex.edr;

/**
 * Forwards each value to MainActivity.access$5300, and a non-Long argument throws
 * ClassCastException.
 */
final class MainActivityLongConsumer implements a.a.d.d {
  private final MainActivity activity;

  private MainActivityLongConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static a.a.d.d create(MainActivity activity) {
    return new MainActivityLongConsumer(activity);
  }

  @Override
  public void a(Object arg0) {
    MainActivity.access$5300(activity, (Long) arg0);
  }
}
