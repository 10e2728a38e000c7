package com.zendetec.lagu.despacito.versi.jawa;

/**
 * Passes fetched stream metadata to the owner for this item; on error, only codes -3 and -1 keep
 * the returned text.
 */
final class Audio165604$16 implements StreamMetadataFetcher.Listener {
  @Override public final void onResult(StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override public final void onError(String s, int errorCode) {
    // keep the returned text for these error codes
    switch (errorCode) {
      case -3:
      case -1:
        // The text is stored as is, even if null, replacing any earlier value.
        owner.lastBadHtml = s;
        break;
      default:
        break;
    }
  }

  final Audio165604 owner;
  
  final AudioItem item;
  
  Audio165604$16(Audio165604 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }
}
