package com.zendetec.lagu.despacito.versi.jawa;

//--------------------------------------------------------------------------------------------------------------------------------------

final class Audio165599$16 implements ResultCallback.Listener
{
	final Audio165599 audio;
	final AudioItem item;

	Audio165599$16(Audio165599 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	// ResultCallback.Listener implementation
	//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onResult(LookupResult result) 
	{
		// A successful lookup is passed on to the owning activity with the item it was started
		// for.
		Audio165599.access$3000(this.audio, this.item, result);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onError(String description, int errorType)
	{
		// Only error types -3 and -1 record a message; other types are ignored.
		switch (errorType)
		{
			case -3:
			case -1: this.audio.lookupError = description; break;
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
}
