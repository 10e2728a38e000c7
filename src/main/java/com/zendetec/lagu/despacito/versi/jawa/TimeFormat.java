package com.zendetec.lagu.despacito.versi.jawa;

import java.util.Locale;

/**
 * Formats a track position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormat {

  static String format(int millis) {
    int seconds = millis / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
