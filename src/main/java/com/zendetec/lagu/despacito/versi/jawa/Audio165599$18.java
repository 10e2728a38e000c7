package com.zendetec.lagu.despacito.versi.jawa;

//--------------------------------------------------------------------------------------------------------------------------------------

final class Audio165599$18 implements Runnable
{
	final Audio165599 audio;
	final AudioItem item;

	Audio165599$18(Audio165599 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	// Runnable implementation
	//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void run()
	{
		// Fallback when no track info arrives: only the item's own title and description are
		// shown.
		this.audio.removeDialog(3);
							
		Audio165599.access$5000(this.audio);

		Audio165599.access$5200(this.audio);
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackExtraInfo = "";
		this.audio.trackDescription = this.item.description;
		Audio165599.access$4800(this.audio);
		// The flag must come before showDialog so the dialog sees the filled fields.
		this.audio.trackInfoReady = true;

		this.audio.showDialog(2);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
}
