package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;

/**
 * App-wide settings read from the package: navigation mode, theme and version.
 */
public class AppUtils {

  /** Screens navigate through the toolbar's Up button only, with no tabs or list navigation. */
  public static int getNavigationMode(Context context) {
    return ActionBar.NAVIGATION_MODE_STANDARD;
  }

  /** The theme the manifest gives the application. */
  public static int getThemeId(Context context) {
    return context.getApplicationInfo().theme;
  }

  /** The manifest's versionName, or "" if the package can't be read. */
  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
