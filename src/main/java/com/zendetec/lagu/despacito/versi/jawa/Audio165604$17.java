package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Fills the owner's track info fields from the callback result, then shows dialog 2.
 */
final class Audio165604$17 implements TrackInfoCallback {
  @Override public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year rather than stale
    // values.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshList();
    // Set after refreshList and before showDialog(2), so the dialog is shown while the flag is
    // already true.
    owner.showingTrackInfo = true;
    owner.resetTrackInfoView();
    owner.showDialog(2);
  }
  
  final Audio165604 owner;
  
  final AudioItem item;
  
  Audio165604$17(Audio165604 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }
}
