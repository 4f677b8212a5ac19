package com.telvitro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
