/*
 * Fills the screen's content area with the preferences fragment on a fresh start.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows AndromoPreferencesFragment, styled by the theme's preferenceTheme.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After recreation the fragment manager restores the fragment itself; replacing again would
    // swap out the restored one and its state.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
    }
  }
}
