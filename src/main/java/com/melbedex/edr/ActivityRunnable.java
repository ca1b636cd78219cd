package com.melbedex.edr;

final class ActivityRunnable implements Runnable {

  private final MainActivity$20$2 owner;

  private ActivityRunnable(MainActivity$20$2 owner) {
    this.owner = owner;
  }

  /**
   * Each call returns a new runnable bound to the given owner; nothing is cached.
   */
  public static Runnable of(MainActivity$20$2 owner) {
    return new ActivityRunnable(owner);
  }

  @Override
  public void run() {
    MainActivity$20$2.access$2000(owner);
  }
}
