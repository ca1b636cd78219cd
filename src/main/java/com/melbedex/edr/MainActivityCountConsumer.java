package com.melbedex.edr;

/**
 * Forwards each value to MainActivity.access$4400, and a non-Long argument throws
 * ClassCastException.
 */
final class MainActivityCountConsumer implements a.a.d.d {
  private final MainActivity activity;

  private MainActivityCountConsumer(MainActivity activity) {
    this.activity = activity;
  }

  public static a.a.d.d create(MainActivity activity) {
    return new MainActivityCountConsumer(activity);
  }

  @Override
  public void a(Object arg0) {
    MainActivity.access$4400(activity, (Long) arg0);
  }
}
