/*
 * Shows an HTML page from the app's assets, or a URL from resources, in a WebView, and decides
 * where each tapped link goes. PageClient routes links: AndromoUtils first, then tel links to the
 * dialer, then mailto, geo, market and vnd.youtube links to other apps, and everything else into
 * this view. ChromeClient answers location prompts through the runtime permission flow. It parks
 * the prompt's callback and origin in fields until a dialog or onRequestPermissionsResult answers
 * it. The loading flag and refreshItem together swap a toolbar spinner in and out, whichever of
 * page start and menu creation comes first.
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

public class Html49991 extends AndromoActivity {
	/**
	 * Static, so one checker is shared by every instance. It is used only by isParentReachable.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	MenuItem refreshItem;
	WebView webView;
	/**
	 * -1 means no theme has been resolved yet. onCreate fills it from AppUtils only in that case.
	 */
	int themeId = -1;
	
	private int pendingState = -1;
	private boolean openExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The callback and origin stay set while a permission dialog or system request is pending.
	 * onRequestPermissionsResult invokes them once and then clears them.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	
	public Html49991() {
	}
	
	
	// calls a no-argument WebView method by name, ignoring it if unavailable
	private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included. onPause and
                // onResume pass their own names here, so each lifecycle step is forwarded to the
                // WebView.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }
	
	
	private final class PageClient extends WebViewClient {
		/**
		 * Holds the last URL this client loaded or handed to another app. It starts empty, and the
		 * about:blank branch reloads it.
		 */
		String lastUrl = "";

		@Override
	    public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the app dealt with the URL. False lets the WebView
			// load it by itself.
			boolean handled = false;

			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				
				// AndromoUtils gets the first chance at a URL. If handleUrl returns false, the
				// scheme checks below still run.
				if (AndromoUtils.canHandleUrl(url)) {
					if (AndromoUtils.handleUrl(Html49991.this, url)) {
						return true;
					}
				}

				if (scheme != null) {
					if (scheme.equals("tel")) {
						
						try {
							// ACTION_DIAL opens the dialer with the number filled in, without
							// placing the call.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							handled = true;
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							
							// Marked handled even on failure, so the WebView never tries to load a
							// tel: URL as a page.
							handled = true;
						}
						
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {

						try {
	                		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            			startActivity(intent);
							lastUrl = url;
							handled = true;
	                	} catch (Exception ex) {
	                		// With no app for the URL, the WebView tries to load it in place.
	                		view.loadUrl(url);
							lastUrl = url;
							handled = true;
	                	}
		            } else if (scheme.equals("vnd.youtube")) {
		                
		        		try {
		            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        			startActivity(intent);
							lastUrl = url;
							handled = true;
		            	} catch (Exception ex) {
		            		view.loadUrl(url);
							lastUrl = url;
							handled = true;
		            	}	            
		            }
				}
			}
			
			// When openExternally is set, a URL no scheme branch took goes to an outside app.
			// Asset URLs stay in the view, and any failure loads the URL here instead.
			if (!handled && openExternally) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						
						try {							
				            AndromoUtils.openUrl(view.getContext(), url);
							lastUrl = url;
							handled = true;
						} catch (android.content.ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
							handled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handled = true;
					}
				} catch (Exception ex) {
					view.loadUrl(url);
					lastUrl = url;
					handled = true;
				}
			}

			if (!handled) {
				// Only this exact asset folder URL returns false and falls to the WebView's
				// default handling. Every other URL is loaded here explicitly and returns true.
				if (!url.equals("file:///android_asset/webkit/"))
				{
					if (!url.equals("about:blank"))	{
						view.loadUrl(url);
						lastUrl = url;
					} else {
						// reload the last real page instead of showing a blank one
						view.loadUrl(lastUrl);
					}
						  	
					handled = true;
				}
			}
			
			return handled;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// The flag lets onCreateOptionsMenu show the spinner when the menu is built after
	    	// loading began.
	    	loading = true;
	    	showRefreshProgress();
	    }
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	loading = false;
	    	if (refreshItem != null) {
	    		// Removing the action view brings back the plain refresh icon.
	    		MenuItemCompat.setActionView(refreshItem, (View)null);
	    	}
	    	
	    	// Writes the cookies held in memory to storage after each page.
	    	CookieSyncManager.getInstance().sync();
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
	}
	
	private final class ChromeClient extends WebChromeClient {

		// double the quota when a database outgrows it
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
			long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota comes from the estimate, not the current quota. An estimate of
			// 5,000,000 bytes gives 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		// request location access
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Even with geolocation enabled, a page gets location only after the app itself
				// holds the fine location permission.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html49991.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored so the dialog listeners and onRequestPermissionsResult can answer the
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					
					// True when the user has already refused once, so an explanation is shown
					// before asking again.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html49991.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
								    case DialogInterface.BUTTON_POSITIVE:
								    	ActivityCompat.requestPermissions(Html49991.this,
											new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
											1/*REQUEST_ACCESS_LOCATION*/);
								        break;

								    case DialogInterface.BUTTON_NEGATIVE:
								    	// The third argument false means the choice is not
								    	// remembered, so the page can prompt again later.
								    	geoCallback.invoke(geoOrigin, false, false);
								        break;
									}
								}
							};
							
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							};
						
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html49991.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener);
						builder.create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html49991.this,
							new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
							1/*REQUEST_ACCESS_LOCATION*/);
					}
				} else {
					// The permission is already held, so location is allowed at once, without
					// remembering the choice.
					callback.invoke(origin, true, false);
				}
			} else {
				// With geolocation disabled, every prompt is refused.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// If no prompt is pending, the break is skipped and control falls through to default,
			// which passes the result to the superclass.
			case 1/*REQUEST_ACCESS_LOCATION*/: {
				if (this.geoCallback != null && this.geoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	
					// grantResults would be empty if interrupted
					geoCallback.invoke(geoOrigin, granted, false);
					
					// Cleared so a later result can't invoke a callback that was already answered.
					this.geoCallback = null;
					this.geoOrigin = null;
					
					break;
				}
			}
	
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}
		
		setToolbarTitle(R.string.Html49991_activity_title);
		
		CookieSyncManager.createInstance(this);

		// webview_main, set in setContentView, must contain webView1. Otherwise every later
		// webView call fails.
		this.webView = (WebView)findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		
		this.webView.setWebViewClient(new PageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path is under the app's private data folder, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// setPluginState exists only from API 8, hence the version check.
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives four settings together: pinch zoom, zoom support, zoomed-out overview
		// and wide viewport. Only the on-screen buttons are turned off.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// hide the zoom controls (+/- buttons)
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// A download is handed to an app that can view its MIME type. If none exists, the
				// URL is opened through AndromoUtils.
				Intent intent = new Intent(Intent.ACTION_VIEW);  
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent); 
                } catch (ActivityNotFoundException e) {
                	AndromoUtils.openUrl(webView.getContext(), url);
                }
			}				
		});
		
		
		String url = "";
	    Intent launchedIntent = getIntent();
		if (launchedIntent != null) {
			url = launchedIntent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.NAVIGATION_PAGE");
        }
		
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html49991"+url;
			this.webView.loadUrl(url);
		} else {
			// An explicit page in the intent wins over saved state. Without one, a recreated
			// activity restores its history, and a fresh start loads the default URL from
			// resources.
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Html49991_webview_content));
			}
		}

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
	    
	    // Kept so the page callbacks can swap the spinner in and out.
	    this.refreshItem = menu.findItem(R.id.refresh);
	    
	    if (this.loading) {
	    	showRefreshProgress();
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		// Back steps through the WebView's history first. The activity handles the key only when
		// no earlier page is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
	    	this.webView.goBack();
	    } else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    
	    return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
	    switch (item.getItemId())
	    {
			case R.id.refresh:
			{
				if (this.webView != null) {
					// Reloading fires onPageStarted again, which shows the spinner.
					this.webView.reload();
				}
				
				result = true;
			}
	    	break;

	    	default:
	    	{
	    		result = super.onOptionsItemSelected(item);
	    	}
	    }

	    return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause");
		
		// Cookie syncing pauses with the activity and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's back/forward history, which onCreate restores when no page is given
		// in the intent.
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
		setContentView(R.layout.webview_main);
	}
	
	protected final void showRefreshProgress() {
		if (this.refreshItem != null) {
			// The progress layout stays until onPageFinished clears it.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}
}
