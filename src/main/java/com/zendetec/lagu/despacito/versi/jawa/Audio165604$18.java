package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Fallback that opens dialog 2 with only the item's title and description; the other fields are
 * cleared.
 */
final class Audio165604$18 implements Runnable {
  @Override public final void run() {
    owner.removeDialog(3);
    owner.stopRefreshAnimation();
    // Here the view is reset before the fields are filled, unlike the callback variant.
    owner.resetTrackInfoView();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
  final Audio165604 owner;
  
  final AudioItem item;
  
  Audio165604$18(Audio165604 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }
}
