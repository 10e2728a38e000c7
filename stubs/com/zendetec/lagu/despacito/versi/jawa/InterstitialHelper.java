package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's interstitial, which can't be had here: it loads no ad, so show()
 * runs its action by the timing at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

  @Override
  protected CallbackTiming getTiming() {
    return CallbackTiming.RUN_ON_CLOSED_OR_FAILED;
  }

  @Override
  protected boolean canShowFor(Activity ownerActivity) {
    return false;
  }

  @Override
  protected boolean isLoaded() {
    return false;
  }

  @Override
  protected boolean loadAndShow(Activity ownerActivity) {
    return false;
  }
}
