/*
 * Preference fragment whose onCreatePreferences is empty and final, so it loads no preference
 * screen and subclasses cannot add one there.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
    extends PreferenceFragmentCompat {

  /////////////////////////////////////////////////////////////////////////////
  // Public Methods - Overrides
  /////////////////////////////////////////////////////////////////////////////

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }

}
