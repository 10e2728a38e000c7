/*
 * Launches the app the way the home screen would. It resolves the manifest's launcher activity
 * through the package manager and builds it with Robolectric. It then checks the application
 * class, the title and the seven list entries, and that tapping entry 2 starts Html49989. The
 * title and entries are also printed.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** Starts the app as a user would: the manifest's launcher, its title and its entries. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0);
    // Only the first activity that answers the launcher intent is used.
    String launcher = launchers.get(0).activityInfo.name;
    main.setClassName(RuntimeEnvironment.getApplication(), launcher);
    AndromoActivity activity = (AndromoActivity) Robolectric
        .buildActivity(Class.forName(launcher).asSubclass(AndromoActivity.class), main).setup().get();
    assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);

    ListView list = (ListView) activity.findViewById(R.id.list);
    System.out.println(activity.getTitle());
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      System.out.println("  " + list.getAdapter().getItem(i));
    }
    assertEquals(7, list.getAdapter().getCount());
    assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

    // Position 2 is passed with id 2; no row view is needed for the click listener.
    list.performItemClick(null, 2, 2);
    Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(activity.getPackageName() + ".Html49989", opened.getComponent().getClassName());
  }
}
