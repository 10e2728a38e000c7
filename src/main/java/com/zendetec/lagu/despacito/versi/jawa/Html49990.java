/*
 * Shows bundled HTML pages or a configured start URL in a WebView and routes the links the user
 * taps. onCreate sets up the WebView and attaches two inner clients. ChromeClient answers
 * storage-quota and geolocation prompts; it shares pendingGeoCallback and pendingGeoOrigin with
 * onRequestPermissionsResult under request code 1. PageWebViewClient sets loadingInProgress, which
 * the refresh menu item reads to show or hide a spinner. CookieSyncManager.createInstance runs in
 * onCreate before the getInstance calls in onResume, onPause and onPageFinished.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html49990 extends AndromoActivity {
   WebView webView;
   MenuItem refreshItem;
   /**
    * -1 means the theme has not been resolved yet; onCreate replaces it with the value from
    * AppUtils.getThemeId.
    */
   int themeResId = -1;
   private int savedIndex = -1;
   /**
    * When true, shouldOverrideUrlLoading sends non-asset URLs to AndromoUtils.openUrl instead of
    * loading them in the WebView.
    */
   private boolean openExternally = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
    * show the spinner.
    */
   private boolean loadingInProgress = false;
   /**
    * Controls both the WebView geolocation setting and ChromeClient's prompt handling; when false,
    * each page request for location is refused.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for five zoom and viewport settings applied in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Holds the page's geolocation callback while the runtime permission request or the rationale
    * dialog is still open.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Static, so every instance of this activity shares one checker.
    */
   private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

   // Calls a WebView lifecycle method by reflection; failures are ignored.
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            // getMethod with no parameter types finds the public no-argument method, so "onPause"
            // resolves to WebView.onPause().
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (InvocationTargetException e) {
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         }
      }
   }

   /**
    * Swaps the refresh item for an indeterminate progress view. It does nothing before the menu
    * exists; onCreateOptionsMenu calls it again if a load is already running.
    */
   protected final void showRefreshProgress() {
      if(this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
      }

   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The theme is looked up only if no value was assigned before onCreate.
      if(this.themeResId == -1) {
         this.themeResId = AppUtils.getThemeId(this);
      }

      this.setToolbarTitle(R.string.Html49990_activity_title);
      // getInstance in onResume, onPause and onPageFinished depends on this instance existing, so
      // this call must come first.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new ChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new PageWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, so the package
      // "com.zendetec.lagu.despacito.versi.jawa" gives
      // "/data/data/com.zendetec.lagu.despacito.versi.jawa/databases/".
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Plugin state is set only from Froyo (API level 8) on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // With zoom on, pinch zoom works but the on-screen zoom buttons stay hidden, because
      // setDisplayZoomControls is false.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // The download is offered to any app that can view the URL with its MIME type. If no app
      // can, the URL is opened through AndromoUtils.openUrl instead.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               AndromoUtils.openUrl(webView.getContext(), url);
            }

         }
      });

      // The start page is chosen in this order: the navigation extra, then saved WebView state,
      // then the string resource.
      String page = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         page = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.NAVIGATION_PAGE");
      }

      if(page != null && !page.equals("")) {
         this.webView.loadUrl("file:///android_asset/Html49990" + page);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html49990_webview_content));
      }

      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The item is kept so the page callbacks can swap its action view between the spinner and
      // the normal button.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loadingInProgress) {
         this.showRefreshProgress();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // The Back key walks the WebView history before it leaves the activity.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      // Refresh reloads the current page; onPageStarted then shows the spinner again.
      case R.id.refresh:
         if(this.webView != null) {
            this.webView.reload();
         }

         handled = true;
         break;
      default:
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The WebView is paused before cookie syncing stops; onResume undoes both steps.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      // Code 1 matches the requestPermissions calls in ChromeClient. If no geolocation callback is
      // pending, the case has no break, so control falls through to super.
      case 1:
         if(this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The answer is passed with retain set to false, so the page is asked again next time.
            // Both fields are then cleared so the same callback is not answered twice.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            break;
         }
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Pairs with restoreState in onCreate, which is used only when no navigation extra is given.
      this.webView.saveState(outState);
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   private final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size; for example, an estimate of 5,000,000 bytes raises the
         // quota to 10,000,000.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(geolocationEnabled) {
            // If the runtime location permission is not yet granted, the callback and origin are
            // stored so that onRequestPermissionsResult or the dialog can answer the page later.
            if(ContextCompat.checkSelfPermission(Html49990.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               // The rationale dialog appears only when the system says an explanation is due;
               // otherwise the system request is made directly below.
               if(ActivityCompat.shouldShowRequestPermissionRationale(Html49990.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // The negative dialog button refuses the page. The positive button goes on
                        // to the system request, which is answered in onRequestPermissionsResult.
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Html49990.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                           break;
                        default:
                           break;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };
                  // Both buttons share one click listener. Dismissing the dialog with Back or an
                  // outside tap goes to cancelListener, which refuses the page.
                  new android.support.v7.app.AlertDialog.Builder(Html49990.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               } else {
                  ActivityCompat.requestPermissions(Html49990.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
               }
            } else {
               // The permission is already held, so the page is allowed at once without retaining
               // the decision.
               callback.invoke(origin, true, false);
            }
         } else {
            // Geolocation is turned off for this screen, so the prompt is refused.
            callback.invoke(origin, false, false);
         }
      }
   }

   private final class PageWebViewClient extends WebViewClient {
      /**
       * The URL most recently loaded or handed to another app. It is used in place of about:blank
       * requests.
       */
      String lastUrl;

      private PageWebViewClient() {
         this.lastUrl = "";
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Clears the loading flag and removes the spinner by setting the refresh item's action
         // view to null. It then writes cookies to storage so they outlive the process.
         loadingInProgress = false;
         if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
         }

         CookieSyncManager.getInstance().sync();
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // The spinner only appears once onCreateOptionsMenu has stored refreshItem.
         loadingInProgress = true;
         showRefreshProgress();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      // Hands special schemes to other apps; other URLs load in the WebView or, if enabled, outside it.
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // Returning true tells the WebView not to load the URL itself; most branches here call
         // view.loadUrl explicitly instead.
         if(url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            String scheme = null;
            if(uri != null) {
               scheme = uri.getScheme();
            }

            // AndromoUtils gets the first chance at every URL. If it reports the URL as handled,
            // nothing below runs.
            if(AndromoUtils.canHandleUrl(url) && AndromoUtils.handleUrl(Html49990.this, url)) {
               return true;
            }

            if(scheme != null) {
               // ACTION_DIAL opens the dialer with the number filled in but does not place the
               // call. If that fails, a toast is shown and the URL is still consumed.
               if(scheme.equals("tel")) {
                  try {
                     Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                     startActivity(intent);
                     this.lastUrl = url;
                     return true;
                  } catch (Exception e) {
                     Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                     return true;
                  }
               }

               // If no app handles these schemes, the URL falls back to the WebView rather than
               // being dropped.
               if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                  try {
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     startActivity(intent);
                     this.lastUrl = url;
                     return true;
                  } catch (Exception e) {
                     view.loadUrl(url);
                     this.lastUrl = url;
                     return true;
                  }
               }

               // YouTube app links get the same treatment: an external app first, the WebView as
               // fallback.
               if(scheme.equals("vnd.youtube")) {
                  try {
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     startActivity(intent);
                     this.lastUrl = url;
                     return true;
                  } catch (Exception e) {
                     view.loadUrl(url);
                     this.lastUrl = url;
                     return true;
                  }
               }
            }
         }

         boolean handled;
         // External mode still keeps bundled asset pages inside the WebView. An
         // ActivityNotFoundException or any other failure also falls back to loading here.
         if(openExternally) {
            try {
               if(!URLUtil.isAssetUrl(url)) {
                  try {
                     AndromoUtils.openUrl(view.getContext(), url);
                     this.lastUrl = url;
                     handled = true;
                  } catch (ActivityNotFoundException e) {
                     view.loadUrl(url);
                     this.lastUrl = url;
                     handled = true;
                  }
               } else {
                  view.loadUrl(url);
                  this.lastUrl = url;
                  handled = true;
               }
            } catch (Exception e) {
               view.loadUrl(url);
               this.lastUrl = url;
               handled = true;
            }
         } else if(!url.equals("file:///android_asset/webkit/")) {
            if(!url.equals("about:blank")) {
               view.loadUrl(url);
               this.lastUrl = url;
            } else {
               view.loadUrl(this.lastUrl);
            }

            handled = true;
         } else {
            handled = false;
         }

         return handled;
      }
   }
}
