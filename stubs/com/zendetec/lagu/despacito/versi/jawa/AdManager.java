package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Stand-in for the ad SDK's set-up, which can't be had here: it loads and shows no ad.
 */
public class AdManager {

  public static void init() {
  }
}
