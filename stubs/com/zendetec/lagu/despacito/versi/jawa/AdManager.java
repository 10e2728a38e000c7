package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's set-up, which can't be had here: it loads and shows no ad.
 */
public class AdManager {

  public static void init() {
  }

  /** No ad loads, so the ad layout stays empty. */
  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  /** There is no ad to reload. */
  public static void refresh() {
  }
}
