package com.zendetec.lagu.despacito.versi.jawa;

import android.widget.Toast;

//--------------------------------------------------------------------------------------------------------------------------------------

final class Audio165599$19 implements Runnable
{
	final Audio165599 audio;

	Audio165599$19(Audio165599 audio)
	{
		this.audio = audio;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	// Runnable implementation
	//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
							
		// Failure path: the dialog closes and only a toast is shown.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
}
