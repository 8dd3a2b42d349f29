package com.dalrilor.orcs;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
