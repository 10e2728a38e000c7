/*
 * Abstract base that adds list item clicks to the app's base activity; subclasses supply
 * onItemClick.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
    extends AndromoActivity
    implements AdapterView.OnItemClickListener {

}
