/*
 * Reads the player type saved under "player_type" in the default shared preferences, or STREAM
 * when it is unset; an unknown stored name makes valueOf throw.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio preferences the screens read.
 */
public class PodcastPreferences {

  static PlayerType getPlayerType(Context context) {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
