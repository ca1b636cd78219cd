package com.melbedex.edr;

/**
 * Wraps one MainActivity so access$4200 can be passed as an a.a.d.e. The argument must be a
 * String.
 */
final class MainActivityStringMapper implements a.a.d.e {
  private final MainActivity activity;

  private MainActivityStringMapper(MainActivity activity) {
    this.activity = activity;
  }

  public static a.a.d.e create(MainActivity activity) {
    return new MainActivityStringMapper(activity);
  }

  @Override
  public Object a(Object arg0) throws InterruptedException {
    return MainActivity.access$4200(activity, (String) arg0);
  }
}
