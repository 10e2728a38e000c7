package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Stand-in for the analytics SDK, which can't be had here: one shared instance that records nothing.
 */
public class AppAnalytics {

  public static class Holder {
    public static final AppAnalytics INSTANCE = new AppAnalytics();
  }
}
