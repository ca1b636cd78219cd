/*
 * Immutable event holding an action code, an int value and a long position. The one-argument form
 * sets value to -1, and the shorter forms leave position at 0.
 */
package com.melbedex.edr.util;

/**
 * Video play event
 */

public class PlaybackEvent {

  private int value;
  private int action;
  private long position;

  public PlaybackEvent(int action) {
    this.action = action;
    value = -1;
  }

  public PlaybackEvent(int action, int value) {
    this.action = action;
    this.value = value;
  }

  public PlaybackEvent(int action, int value, long position) {
    this.action = action;
    this.value = value;
    this.position = position;
  }

  public int getValue() {
    return value;
  }

  public int getAction() {
    return action;
  }

  public long getPosition() {
    return position;
  }
}
