/*
 * Shows an about screen. onCreate inflates about_layout, installs the layout's toolbar as the
 * action bar when one exists, and then fills in or hides each optional view it can find. Every
 * view lookup is null-checked, so a layout that lacks some of these views still loads. The Up
 * button closes the screen through onOptionsItemSelected, and onStart and onStop only forward to
 * the base class.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity
    extends AppCompatActivity {

  /////////////////////////////////////////////////////////////////////////////
  // Protected Variables
  /////////////////////////////////////////////////////////////////////////////
  /**
   * The Toolbar in the main layout, if any
   */
  protected Toolbar toolbar;

  /////////////////////////////////////////////////////////////////////////////
  // Public Methods - Overrides
  /////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before any findViewById call below; otherwise every lookup returns
    // null and nothing gets filled in.
    this.setContentView(R.layout.about_layout);

    // Attempt to load the activity's toolbar, if any
    this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
    if (this.toolbar != null) {
      // Once set, getSupportActionBar below returns a wrapper for this toolbar; without a toolbar
      // it returns whatever bar the theme provides, possibly none.
      this.setSupportActionBar(this.toolbar);
    }

    // Configure the action bar
    final ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayUseLogoEnabled(false);
      // The home icon is hidden, but the Up arrow is shown, and onOptionsItemSelected handles it
      // by finishing.
      actionBar.setDisplayHomeAsUpEnabled(true);

    actionBar.setDisplayShowTitleEnabled(true);

    // The title format string takes the app name as its single argument, which is substituted into
    // about_dialog_title.
    actionBar.setTitle(
        this.getString(R.string.about_dialog_title, this.getString(R.string.app_name))
    );
    }

    // App Version
    final TextView appVersionView = (TextView)this.findViewById(R.id.app_version);
    if (appVersionView != null) {
      // Html.fromHtml lets the version format string carry markup; the version name itself comes
      // from AppUtils.getVersionName.
      appVersionView.setText(
          Html.fromHtml(this.getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this)))
      );
    }

    // App Developer
    final TextView appDeveloperView = (TextView)this.findViewById(R.id.app_developer);
    if (appDeveloperView != null) {
      final String appDeveloper = "Example Developer";
      // The developer name is wrapped in bold tags before substitution, so fromHtml renders it
      // bold inside the developed-by text.
      appDeveloperView.setText(Html.fromHtml(this.getString(R.string.about_dialog_developed_by,
          "<b>" + appDeveloper + "</b>")));
      // Set visible explicitly so the line shows even if the layout declares it hidden.
      appDeveloperView.setVisibility(View.VISIBLE);
    }

    // Build Version
    final TextView buildVersionView = (TextView)this.findViewById(R.id.build_version);
    if (buildVersionView != null) {
      // No fromHtml here: the build text is set as a plain string.
      buildVersionView.setText(
          this.getString(R.string.about_dialog_build_version, "5.0.2/383")
      );
    }

    // Copyright
    final TextView copyrightView = (TextView)this.findViewById(R.id.copyright);
    if (copyrightView != null) {
      final String copyrightYear = "2017";
      copyrightView.setText(this.getString(R.string.about_dialog_copyright, copyrightYear));
    }

    // Analytics Notice
    final View analyticsNoticeView = this.findViewById(R.id.analytics_notice);
    if (analyticsNoticeView != null) {
      // The analytics notice is always hidden on this screen.
      analyticsNoticeView.setVisibility(View.GONE);
    }

    // Andromo Separator
    final View andromoSeparatorView = this.findViewById(R.id.about_separator);
    if (andromoSeparatorView != null) {
      // The separator stays visible, while the container, logo and banner views below are all
      // hidden.
      andromoSeparatorView.setVisibility(View.VISIBLE);
    }

    // Andromo Container
    final View andromoContainerView = this.findViewById(R.id.about_andromo);
    if (andromoContainerView != null) {
      andromoContainerView.setVisibility(View.GONE);
    }

    // Andromo Logo
    final View andromoLogoView = this.findViewById(R.id.andromo_logo);
    if (andromoLogoView != null) {
      andromoLogoView.setVisibility(View.GONE);
    }

    // Andromo Banner
    final View andromoBannerView = this.findViewById(R.id.andromo_banner);
    if (andromoBannerView != null) {
      andromoBannerView.setVisibility(View.GONE);
    }

    // Custom Text
    final TextView customTextView = (TextView)this.findViewById(R.id.custom_text);
    if (customTextView != null) {
      customTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // An Up press closes the screen, but the call still falls through to the base class, whose
    // result is returned.
    if (item.getItemId() == android.R.id.home) {
      this.finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
