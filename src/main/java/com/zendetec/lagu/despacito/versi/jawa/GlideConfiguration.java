package com.zendetec.lagu.despacito.versi.jawa;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Applies a single global bitmap decoding preference to image loading in the app.
 */
public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 options)
	{
		//Set the preferred bitmap format to ARGB_8888 for supporting alpha transparency
		options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;	
	}
}
