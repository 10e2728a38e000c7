package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;

import java.util.Arrays;

/**
 * The titles of the app's screens, as the launcher lists them.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /** The launcher index of the screen the context is, or -1. */
    public static int getDefaultIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.dashboard_classes)).indexOf(context.getClass().getName());
    }

    /** The launcher title at index, or the app's name for an index out of range. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.dashboard_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(context.getApplicationInfo().labelRes);
    }
}
