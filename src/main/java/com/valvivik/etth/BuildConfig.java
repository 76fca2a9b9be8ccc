package com.valvivik.etth;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
