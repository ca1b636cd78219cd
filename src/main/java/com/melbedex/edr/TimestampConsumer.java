package com.melbedex.edr;

final class TimestampConsumer implements a.a.d.d {

  private final MainActivity$54 owner;

  private TimestampConsumer(MainActivity$54 owner) {
    this.owner = owner;
  }

  public static a.a.d.d of(MainActivity$54 owner) {
    return new TimestampConsumer(owner);
  }

  /**
   * The argument must be a Long, or the cast throws ClassCastException.
   */
  @Override
  public void a(Object time) {
    MainActivity$54.access$2000(owner, (Long) time);
  }
}
