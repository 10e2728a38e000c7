package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content through the {@link #setContentView()} hook, installs the
 * toolbar as the action bar and leads Up back to the first reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen's parent (the first of its parent class names) can be opened. */
  public static class ReachabilityChecker {
    public boolean isReachable(AndromoActivity activity, String navigationStyle) {
      return findParent(activity) != null;
    }
  }

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return null;
  }

  /** The class names of the screens that Up may lead to, nearest first. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (isToolbarEnabled() && toolbar != null) {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      // No header image gives a swatch, so the toolbar keeps its theme colours (-1).
      onToolbarSwatchReady(-1, -1);
    }
  }

  /** Called once the toolbar's colours are known; -1 means the theme's own. */
  protected void onToolbarSwatchReady(int swatchColor, int iconContrastColor) {
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Class<?> parent = findParent(this);
      Intent intent = new Intent(this, parent);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  static Class<?> findParent(AndromoActivity activity) {
    for (String name : activity.getParentClassNamesArray()) {
      try {
        Class<?> parent = Class.forName(name);
        if (Activity.class.isAssignableFrom(parent)) {
          return parent;
        }
      } catch (ClassNotFoundException e) {
        // not part of this build: try the next one
      }
    }
    return null;
  }
}
