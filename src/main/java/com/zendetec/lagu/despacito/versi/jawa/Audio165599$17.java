package com.zendetec.lagu.despacito.versi.jawa;

//--------------------------------------------------------------------------------------------------------------------------------------

final class Audio165599$17 implements TrackInfoCallback
{
	final Audio165599 audio;
	final AudioItem item;

	Audio165599$17(Audio165599 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	// TrackInfoCallback implementation
	//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog is shown.
		this.audio.removeDialog(3);
							
		Audio165599.access$5000(this.audio);

		this.audio.trackTitle = this.item.title;

		// A null result still shows the dialog, with the artist, album and year left empty.
		if (trackInfo != null)
		{
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackExtraInfo = "";
		this.audio.trackDescription = this.item.description;
		Audio165599.access$4800(this.audio);
		// The ready flag is set only after every field is filled, so the dialog reads complete
		// data.
		this.audio.trackInfoReady = true;
							
		Audio165599.access$5200(this.audio);
		this.audio.showDialog(2);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------
}
