package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Application entry point; it fills the static context and resources before any activity runs.
 */
public class AndromoApplication
    extends AirBopApplication {

  /////////////////////////////////////////////////////////////////////////////
  // Private Variables
  /////////////////////////////////////////////////////////////////////////////

  private a sdkInstance;

  /**
   * The global application context
   */
  private static Context appContext;

  /**
   * The global application resources
   */
  private static Resources resources;

  /////////////////////////////////////////////////////////////////////////////
  // Public Methods
  /////////////////////////////////////////////////////////////////////////////

  /**
   * The application context, once onCreate has run.
   */
  public static Context getAppContext() {
    return appContext;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Public Methods - Overrides
  /////////////////////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * @see android.app.Application#attachBaseContext(android.content.Context)
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed in attachBaseContext, before onCreate, so classes outside the
    // primary dex can load.
    MultiDex.install(this);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.sdkInstance = a.a;

    // These statics stay null until onCreate runs, so code reading them earlier sees null.
    AndromoApplication.resources = this.getResources();
    AndromoApplication.appContext = this.getApplicationContext();

    // Touch the shared instances so they are set up at start-up
    final AppAnalytics analytics1 = AppAnalytics.Holder.INSTANCE;
    final AppAnalytics analytics2 = AppAnalytics.Holder.INSTANCE;
    final AppAnalytics analytics3 = AppAnalytics.Holder.INSTANCE;
    final AppAnalytics analytics4 = AppAnalytics.Holder.INSTANCE;
    // Ads are initialised after the context statics are set.
    AdManager.init();
    final AppMonitor monitor1 = AppMonitor.Holder.INSTANCE;
    final AppMonitor monitor2 = AppMonitor.Holder.INSTANCE;
  }

}
