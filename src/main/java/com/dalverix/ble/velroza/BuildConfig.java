package com.dalverix.ble.velroza;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
