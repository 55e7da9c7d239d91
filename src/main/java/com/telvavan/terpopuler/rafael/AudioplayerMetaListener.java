/*
 * Fills the outer player's track-info fields when metadata for an item arrives, then refreshes its
 * views and replaces dialog 3 with dialog 2. The title and URL always come from the item. Artist,
 * album and genre come from the metadata, or become empty strings when it is null, and the comment
 * is always emptied.
 */
package com.telvavan.terpopuler.rafael;

final class AudioplayerMetaListener implements MetaCallback {
    final Audioplayer_1598045506_bad676abf8 outer;
    final AudioItem item;

    AudioplayerMetaListener(Audioplayer_1598045506_bad676abf8 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onMetaReceived(TrackMeta meta) {
        outer.removeDialog(3);

        Audioplayer_1598045506_bad676abf8.clearTrackInfo(outer);

        outer.infoTitle = item.title;

        if (meta != null) {
            outer.infoArtist = meta.artist;
            outer.infoAlbum = meta.album;
            outer.infoGenre = meta.genre;
        }
        else {  // no metadata available
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoUrl = item.url;

        // Called only after every info field above is assigned, so it sees the complete set for
        // this item.
        Audioplayer_1598045506_bad676abf8.applyTrackInfo(outer);

        // Here trackInfoReady is set after the fields and before updateViews and showDialog(2).
        outer.trackInfoReady = true;

        Audioplayer_1598045506_bad676abf8.updateViews(outer);

        outer.showDialog(2);
    }
}
