package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the one tapped.
 */
public class MainMenuActivity extends ActionBarListDashboardActivity {

  @Override
  protected void setContentView() {
    setContentView(R.layout.dashboard_list);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.app_name);
    ListView list = (ListView) findViewById(R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.dashboard_titles)));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String className = getResources().getStringArray(R.array.dashboard_classes)[position];
    if (className.equals(Market116857.class.getName())) {
      // the store link is no screen: it opens the store page in the market app
      new Market116857().runIntent(this);
    } else {
      startActivity(new Intent().setClassName(this, className));
    }
  }
}
