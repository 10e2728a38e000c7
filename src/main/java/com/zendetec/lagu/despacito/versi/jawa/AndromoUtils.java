package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps: web pages, video links, and the store page of the market this build
 * targets.
 */
public class AndromoUtils {

  /** The market this build targets: "play", "amazon" or "alternate". */
  static String market = "play";

  public static boolean isAmazonMarket() {
    return "amazon".equals(market);
  }

  public static boolean isAlternateMarket() {
    return "alternate".equals(market);
  }

  /** The package id after "id=" in a store sub link such as "details?id=com.example", else "". */
  public static String extractAppId(String sublink) {
    int start = sublink.indexOf("id=");
    if (start < 0) {
      return "";
    }
    int end = sublink.indexOf('&', start);
    return sublink.substring(start + 3, end < 0 ? sublink.length() : end);
  }

  /** The alternate market's page for the sub link's app, or "" without an app id. */
  public static String getAlternateMarketUrl(Context context, String sublink) {
    String id = extractAppId(sublink);
    return id.length() > 0 ? context.getString(R.string.alternate_market_url, id) : "";
  }

  /** Opens url in an app that views it; throws ActivityNotFoundException when there is none. */
  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /** Opens url, or fallbackUrl when no app views url. */
  public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
    try {
      openUrl(context, url);
    } catch (ActivityNotFoundException e) {
      openUrl(context, fallbackUrl);
    }
  }

  /** Links to a video file, which an external player shows. */
  public static boolean canHandleUrl(String url) {
    String path = Uri.parse(url).getPath();
    return path != null && path.toLowerCase().matches(".*\\.(mp4|3gp|webm|mkv|m4v)$");
  }

  /** Hands a video link to a player; false when no player is installed. */
  public static boolean handleUrl(Activity activity, String url) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }
}
