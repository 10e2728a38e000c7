package com.zendetec.lagu.despacito.versi.jawa;

import android.Manifest;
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

/**
 * Shows bundled HTML pages or a default page in a WebView, routing special URL schemes to other
 * apps and handling geolocation prompts.
 */
public class Html49989 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * Stays -1 until onCreate reads the value once from AppUtils.
	 */
	int navigationMode = -1;
	
	private int pendingMode = -1;
	
	private boolean opensExternally = false;
	
	private boolean pageLoading = false;
	
	private boolean geolocationEnabled = false;
	
	private boolean zoomEnabled = true;
	
	private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
	
	/**
	 * Holds the WebView geolocation prompt while the permission request is open, so the result
	 * callback can answer it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	
	private String pendingGeoOrigin = null;

	/**
	 * A non-empty NAVIGATION_PAGE extra always loads that asset page. Saved state is restored only
	 * when no page was passed, so the passed page wins over the restored history.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		//Initialize the navigation mode once
		if (navigationMode == -1)
			navigationMode = AppUtils.getNavigationMode(this);	
				
		setToolbarTitle(R.string.Html49989_activity_title);
		
		//Needed for cookies to work
		CookieSyncManager.createInstance(this);	
		
        //Page inside the activity's asset folder, passed by the navigation
        String page = "";        
        
        Intent intent = getIntent();       
        
        if (intent != null)
        	page = intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.NAVIGATION_PAGE");
               			
		//Set up WebView
		webView = (WebView)findViewById(R.id.webView1);			
		
		//Activate Chrome support (geolocation prompts, database quota)
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		// The flag is false in this class, so setGeolocationEnabled is never reached unless the
		// field is changed.
		if (geolocationEnabled)
			//Allow geolocation to be used
			webView.getSettings().setGeolocationEnabled(true);
		
		//Set up WebView callback for some actions        
        webView.setWebViewClient(new ArchiveWebViewClient());
        //Allow JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);   
        
        // Pinch zoom stays available when zoomEnabled is set, but the on-screen buttons are always
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);   
        
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() 
        {
            // A viewer app is tried first. With no matching app, the URL goes to
            // AndromoUtils.openUrl instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {              	
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	
            	intent.setDataAndType(Uri.parse(url), mimetype);
            	
                try 
                {
                	startActivity(intent);
                } 
                catch (ActivityNotFoundException e) 
                {
                	AndromoUtils.openUrl(webView.getContext(), url);                        
                }
            }
        });
        
        if (page != null && !page.equals(""))
        { 
        	// The extra is appended without a separator, so it must start with "/" to form a valid
        	// path, for example "/index.html".
            webView.loadUrl("file:///android_asset/Html49989" + page);
        }
        else
        {
        	//Do not load the website again, but restore the old web view state if applicable
        	if (savedInstanceState != null)
        		webView.restoreState(savedInstanceState);
        	else
        		//Load a default page
        		webView.loadUrl(getString(R.string.Html49989_webview_content));
        }
			
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{	   
	   super.onSaveInstanceState(outState);
	   //Save WebView state
	   webView.saveState(outState);	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
	    // Back steps through the WebView history first and leaves the activity only when no
	    // history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
	    {
	    	webView.goBack();
	        result = true;
	    }    
	    else
	    	result = super.onKeyDown(keyCode, event);
	    
	    return result;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		//Set the already started animation if any
		if (pageLoading)
			//Set the refresh icon to a progress circle
			showRefreshProgress();
		
		return super.onCreateOptionsMenu(menu);		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Calls a public no-argument WebView method by name and ignores any failure. A method missing
	 * on this platform level does nothing.
	 */
	private final void invokeWebViewMethod(final String name)
	{
		if (webView != null)
			try
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				//NOOP
			}
			catch (IllegalAccessException e)
			{
				//NOOP
			}
			catch (InvocationTargetException e)
			{
				//NOOP
			}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		// Cookie syncing runs only while the activity is in the foreground.
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}	
	
	@Override
	protected void onDestroy()
	{		
		super.onDestroy();
	}	

	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * Remembers the last URL handled here, used when an about:blank load has to be replaced.
		 */
		String lastUrl = "";
		
		/**
		 * Returning true means the URL was handled here and the WebView must not load it itself.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean result = false;
			
			//If URL found
			if (url != null && !url.equals(""))
			{
				//Check special schemes (tel, mailto, geo, market, vnd.youtube)
	    		Uri uri = Uri.parse(url);
	    		String scheme = null;
	    		
	    		if (uri != null)
	    			scheme = uri.getScheme();	
				
	    		//Recognize video links			
	    		if (AndromoUtils.canHandleUrl(url))
	    			//Use an external player		
	    			if (AndromoUtils.handleUrl(Html49989.this, url))
	    				//A player is installed 
	    				return true;
				
	    		if (scheme != null)
	    		{
		    		//Phone numbers
		        	if (scheme.equals("tel")) 
	    			{	    	
		        		//Try to start the dialer
						try 
						{
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);	
							lastUrl = url;
							
							result = true;
						} 
						catch (Exception e) 
						{
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();	
							
							result = true;
						}		    		
						
						result = true;
	    			}
	    			else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
	    			{
	    				try
	    				{
	    	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	        		startActivity(intent);
	    					lastUrl = url;
	    	        		
	    	        		result = true;
	    				}
	    				catch (Exception e)
	    				{
	    					//No app found - load the URL in the WebView
	    					view.loadUrl(url);
	    					lastUrl = url;
	    					
	    	        		result = true;
	    				}				
	    			}
	    			else if (scheme.equals("vnd.youtube"))
	            	{
	    				try
	    				{
	    					//Launch the YouTube app
	    	        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	        		startActivity(intent);
	    	        		lastUrl = url;
	    	        		
	    	        		result = true;
	    				}
	    				catch (Exception e)
	    				{
	    					//If the YouTube app is not installed - load the URL in the WebView
	    					view.loadUrl(url);
	    					lastUrl = url;
	    					
	    	        		result = true;
	    				}	
	            	}
	    		}
			}
	    		
    		//Otherwise
    		if (!result)
    		{
	    		// opensExternally is false in this class, so all other URLs take the in-WebView
	    		// branch below.
	    		if (opensExternally)
	    		{
	    			try
	    			{
	    				//Load a default browser if it's no "asset:/" URL
		    	    	if (!URLUtil.isAssetUrl(url))
		    	    	{
		    	    		try
		    	    		{
		    	    			//Try to launch an app for viewing the link
			    	    		AndromoUtils.openUrl(view.getContext(), url);
		    					lastUrl = url;
		    	    			
		    	    			//Signalizes the the URL was handled
        						result = true;
		    	    		}
		    	    		catch (ActivityNotFoundException e)
		    	    		{
		    	    			//Open a (maybe new) WebView
	    	    				view.loadUrl(url);
	    	    				lastUrl = url;
	    	    				
	    	    				//Signalizes the the URL was handled
        						result = true;
		    	    		} 				
		    	    	}
		    	    	else
		    	    	{
		    	    		//Open a (maybe new) WebView
		    	    		view.loadUrl(url);
		    	    		lastUrl = url;
		    	    		
		    	    		//Signalizes the the URL was handled
        					result = true;
		    	    	}
	    			}
	    			catch (Exception e)
	    			{
	    				//Open a (maybe new) WebView
	    	    		view.loadUrl(url);
	    				lastUrl = url;
	    				
	    				//Signalizes the the URL was handled
						result = true;
	    			}	    			
	    		}
	    		else 
	    		{
	    			// This exact URL returns false so the WebView loads it itself.
	    			if (!url.equals("file:///android_asset/webkit/"))
	    			{
	    				// about:blank is swapped for lastUrl. Before any URL has been stored, that
	    				// means loading an empty string.
	    				if (!url.equals("about:blank"))
	    				{
	    					view.loadUrl(url);
	    		    		lastUrl = url;
	    				}
	    				else
	    					//For blank pages we reload the last URL (hacky solution...)
	    				    view.loadUrl(lastUrl);
	    					
	    				//Signalizes the the URL was handled
						result = true;
	    			}
	    			//Signalizes the the URL was not handled - Let the WebView load it
	    			else
	    				result = false; 
	    		}
    		}
			
	        return result;
	    }
		
		/**
		 * Left empty, so the WebView's default error page is shown.
		 */
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{	
        }
			
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// Recorded so onCreateOptionsMenu can show the spinner if the menu is built mid-load.
			pageLoading = true;
			
			showRefreshProgress();
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
            return super.shouldInterceptRequest(view, url); 
        }
         
        //Called when the page has finished loading
        @Override
        public void onPageFinished(WebView view, String url)
        {      
        	pageLoading = false;
        	
        	if (refreshItem != null)
        		//Remove the progress view from the refresh item
        		MenuItemCompat.setActionView(refreshItem, (View) null);            
        	
        	//Save cookies         
			CookieSyncManager.getInstance().sync();
        }
         
        //Called for every resource (text, image...) that is loaded
        @Override
        public void onLoadResource(WebView view, String url)
        {        	
        }
	}
	
	private final class ArchiveChromeClient extends WebChromeClient 
	{		
		@Override
		/*!
		@brief Quota management for the browser database
		*/
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, 
				final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater updater)
		{
			// The new quota is twice the estimated size; an estimate of 5000 bytes gives 10000. It
			// ignores currentQuota and totalUsedQuota.
			//Double the estimated size of the database as the new quota
	        updater.updateQuota(estimatedSize * 2);			
		}
		
		@Override
	    public void onGeolocationPermissionsShowPrompt(String origin,
	            GeolocationPermissions.Callback callback) 
		{
			// Every origin is refused while geolocationEnabled is false.
			if (geolocationEnabled)
			{
				//Request location permission if not granted already
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html49989.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{	 	
					// Only one pending request is kept, so a second prompt replaces the first
					// one's callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html49989.this, Manifest.permission.ACCESS_FINE_LOCATION)) 
					{
					    // Show an explanation to the user *asynchronously* 
						// -- don't block this thread waiting for the user's response! 
						//    After the user sees the explanation, try again to request the permission.
						
						String message = getString(R.string.location_permission_request);
						
						// The negative button and dismissing the dialog both deny the request. The
						// positive button starts the system request, whose result arrives in
						// onRequestPermissionsResult.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
						{						
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										//Request the permission
										ActivityCompat.requestPermissions(Html49989.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);		
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//Do not grant the geo location permission to the calling WebView
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);										
										break;
									default:
										//NOOP
								}
							}
						};	
						
						//Handle cancel as clicking the negative button
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
						{							
							@Override
							public void onCancel(DialogInterface dialog) 
							{
								//Do not grant the geo location permission to the calling WebView
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);							
							}
						};
							
						// The same listener is registered for both buttons and tells them apart by
						// the which value.
						new android.support.v7.app.AlertDialog.Builder(Html49989.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener) 
						.setOnCancelListener(cancelListener)
						.create()
						.show();				
					} 
					else 
					{
					    // No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html49989.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);					
					}				
				}
				else 
				{
					// Permission has already been granted
					callback.invoke(origin, true, false);
				}		
			}
			else
			{
				//Do not grant the geo location permission to the calling WebView
				callback.invoke(origin, false, false);
			}
	    }
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
	    // Request code 1 falls through to the superclass when no prompt is pending. An empty
	    // grantResults, which happens when the request is cancelled, counts as denied.
	    switch (requestCode) 
	    {
	    	case 1: 
	        {	        		
	            if (pendingGeoCallback != null && pendingGeoOrigin != null) 
	            {
	        		boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					
					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					// Cleared so a later, unrelated result with code 1 is not sent to an old
					// callback.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					
					break;
	            }
	        }
	        //No pending geolocation request - let the superclass handle it
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	/*!
	 \brief Returns whether the parent activity is reachable.
	*/
	@Override
	protected boolean isParentReachable()
	{
		// "material" is passed as given to ReachabilityChecker.
		return reachabilityChecker.isReachable(this, "material");
	}
	
	/*!
	 * \brief Returns the class names of the parent activities for the "up" navigation.
	 */	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}	
	
	@Override
	protected void setContentView() 
	{	
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "HTML Archive";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}	
	
	/**
	 * Has no effect until the options menu has created refreshItem. onCreateOptionsMenu covers a
	 * load that started earlier.
	 */
	protected final void showRefreshProgress()
	{
		//If the refresh item has been created
		if (refreshItem != null)
			//Change the menu item action view to be the progress view
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}
}
