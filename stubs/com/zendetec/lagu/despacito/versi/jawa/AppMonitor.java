package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Stand-in for the app-monitoring SDK, which can't be had here: one shared instance that reports nothing.
 */
public class AppMonitor {

  public static class Holder {
    public static final AppMonitor INSTANCE = new AppMonitor();
  }
}
