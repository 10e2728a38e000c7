package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Stand-in for the ad SDK's helper, which can't be had here: it shows no ad.
 */
public class AdHelper {

  /** Told when an interstitial is over; with no ads there is nothing to resume. */
  static void onInterstitialDone() {
  }
}
