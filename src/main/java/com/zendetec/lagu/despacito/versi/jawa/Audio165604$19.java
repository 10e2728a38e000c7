package com.zendetec.lagu.despacito.versi.jawa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched; dialog 2 is not shown.
 */
final class Audio165604$19 implements Runnable {
  @Override public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
  
  final Audio165604 owner;
  
  Audio165604$19(Audio165604 owner) {
    super();
    this.owner = owner;
  }
}
