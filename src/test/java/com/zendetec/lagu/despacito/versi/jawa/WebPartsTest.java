/*
 * Checks the pieces reached from the launcher menu and the app's helper classes. tap() builds a
 * fresh MainMenuActivity and reports the intent a click at a given position starts; classOf()
 * turns that intent into an activity class to build. The web-page test routes sample URLs through
 * each page's WebViewClient and WebChromeClient. Other tests cover the store entry for each
 * market, About, the preferences fragment, image sizing by aspect ratio, and the Glide module read
 * from the manifest.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** The web pages, store link, About, preferences, image views and Glide module. */
@RunWith(RobolectricTestRunner.class)
public class WebPartsTest {

  /** Taps the launcher entry at position and returns what it started. */
  private static Intent tap(int position) {
    // A new menu per tap means getNextStartedActivity sees only this click.
    MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    ((ListView) menu.findViewById(R.id.list)).performItemClick(null, position, position);
    return shadowOf(menu).getNextStartedActivity();
  }

  @Test
  public void eachPageOpensFromTheLauncherAndRoutesItsLinks() {
    String[] names = {"Html49989", "Html49990", "Html49991"};
    for (int i = 0; i < 3; i++) {
      // Positions 2 to 4 open Html49989 to Html49991 in order.
      Intent intent = tap(2 + i);
      AndromoActivity page = (AndromoActivity) Robolectric.buildActivity(
          classOf(intent), intent).setup().get();
      WebView webView = (WebView) page.findViewById(R.id.webView1);
      ShadowWebView web = shadowOf(webView);
      assertEquals("file:///android_asset/" + names[i] + "/index.html", web.getLastLoadedUrl());

      page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
      // Each page is a fresh activity, so one refresh gives exactly one reload.
      assertEquals(1, web.getReloadInvocations());

      ShadowActivity shadow = shadowOf(page);
      assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
      // tel: links start a dial intent rather than a call.
      assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
      for (String url : new String[] {"mailto:a@example.org", "geo:0,0", "market://details?id=x", "vnd.youtube:abc"}) {
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // These schemes are handed to an outside activity with the URL kept as its data.
        assertEquals(url, shadow.getNextStartedActivity().getDataString());
      }
      assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/clip.mp4"));
      assertEquals("video/*", shadow.getNextStartedActivity().getType());
      String next = "file:///android_asset/" + names[i] + "/page2.html";
      assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, next));
      // Another asset page loads in the same WebView, yet the method still returns true.
      assertEquals(next, web.getLastLoadedUrl());

      // With history present, BACK goes back in the WebView instead of finishing the activity.
      web.setCanGoBack(true);
      assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertEquals(1, web.getGoBackInvocations());

      // The answer starts at true, so a false afterwards proves the client denied location.
      boolean[] answer = {true};
      web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
          new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
              answer[0] = allow;
            }
          });
      assertEquals(false, answer[0]);
    }
  }

  @Test
  public void storeEntryOpensTheStorePageOfTheTargetMarket() {
    String id = "com.zendetec.lagu.despacito.versi.jawa";
    assertEquals("market://details?id=" + id, tap(5).getDataString());
    // market is static shared state; it is set back to "play", the value the first assertion here
    // expects.
    AndromoUtils.market = "amazon";
    assertEquals("amzn://apps/" + id, tap(5).getDataString());
    AndromoUtils.market = "alternate";
    assertEquals("https://apps.example.org/app/" + id, tap(5).getDataString());
    AndromoUtils.market = "play";
  }

  @Test
  public void aboutShowsNameAndVersion() {
    // Position 6 is About.
    Intent intent = tap(6);
    AppCompatActivity about = (AppCompatActivity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
    assertEquals("Lagu Despacito Versi Jawa", ((TextView) about.findViewById(R.id.app_name)).getText().toString());
    assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    assertEquals("About", about.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void preferencesShowInTheirActivity() {
    AndromoPreferencesActivity activity = Robolectric.buildActivity(AndromoPreferencesActivity.class).setup().get();
    AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // A non-null list view shows the fragment was attached under android.R.id.content.
    assertTrue(fragment.getListView() != null);
  }

  @Test
  public void imageViewsSizeByRatioAndReadTextureLimitsOnce() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView view = new AspectRatioImageView(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
    // A 200 by 100 bitmap has a 2:1 ratio.
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(300, view.getMeasuredWidth());
    // Width is fixed at 300 and "width" mode derives height: 300 * 100 / 200 = 150.
    assertEquals(150, view.getMeasuredHeight());
    // A reference id that no ancestor has caps nothing, even in a window.
    AspectRatioImageView unreferenced = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.referenceView, "@id/app_name")
        .addAttribute(R.attr.widthRatio, "0.5").build());
    unreferenced.setImageDrawable(view.getDrawable());
    // The view is the window's root, so app_name names no ancestor and the 0.5 width ratio is
    // never applied.
    activity.setContentView(unreferenced);
    unreferenced.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    assertEquals(150, unreferenced.getMeasuredHeight());

    MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
    // Drawing once reads the texture limits, after which the layout stops drawing.
    layout.onDraw(new android.graphics.Canvas());
    assertTrue(layout.willNotDraw());
  }

  @Test
  public void glideLoadsTheModuleFromTheManifest() throws Exception {
    GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
    // The first module listed in the manifest is applied to a fresh builder.
    new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0)
        .applyOptions(RuntimeEnvironment.getApplication(), builder);
    // decodeFormat is private, so it is read by reflection.
    Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
    format.setAccessible(true);
    assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> classOf(Intent intent) {
    try {
      // A missing class becomes an AssertionError, so the test fails rather than erroring.
      return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }
}
