package com.zendetec.lagu.despacito.versi.jawa;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Applies a single global bitmap decoding preference to image loading in the app.
 */
public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder options)
	{
		//Set the preferred bitmap format to ARGB_8888 for supporting alpha transparency
		options.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);	
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
