/*
 * Abstract dashboard activity base that subclasses complete by handling list item clicks through
 * onItemClick.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
    extends DashboardActivity
    implements AdapterView.OnItemClickListener {

}
