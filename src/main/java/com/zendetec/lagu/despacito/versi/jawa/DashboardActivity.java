package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Base of the app's start screen: it is the root of the navigation, so it has no parent.
 */
public abstract class DashboardActivity extends AndromoActivity {

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }
}
