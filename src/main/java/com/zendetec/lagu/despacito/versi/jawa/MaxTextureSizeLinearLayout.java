/*
 * A LinearLayout that draws once to read the hardware canvas's largest bitmap size into the static
 * TextureLimits fields, and then stops drawing.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout normally skips onDraw, so drawing must be turned on here for the size to
		// be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	// records the canvas' maximum bitmap size once, then stops drawing
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// These getters exist from API 14, and only a hardware canvas is measured. Otherwise the
		// fields keep their earlier values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		
        // Drawing is turned off after the first pass, so the limits are read only once.
        setWillNotDraw(true);
	}
}
