package com.telvavan.terpopuler.rafael;

/**
 * Fills the track info fields from received metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1598045506_bad676abf8$17 implements MetaCallback {
    final Audioplayer_1598045506_bad676abf8 outer;
    final AudioItem item;

    Audioplayer_1598045506_bad676abf8$17(final Audioplayer_1598045506_bad676abf8 outer_, final AudioItem item_ ) {
        outer = outer_;
        item = item_;
    }
        
    @Override
    public final void 
        onMetaReceived ( TrackMeta meta ) {
            
        outer.removeDialog ( 3 );
        // The info is cleared before the fields are set and applied after them. Without metadata,
        // artist, album and genre become empty strings.
        Audioplayer_1598045506_bad676abf8.clearTrackInfo ( outer );
        outer.infoTitle = item.title;

        if ( meta != null ) {

            outer.infoArtist = meta.artist;
            outer.infoAlbum = meta.album;
            outer.infoGenre = meta.genre;
        }
        else {

            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment =
            "";

        outer.infoUrl = item.url;

        Audioplayer_1598045506_bad676abf8.applyTrackInfo ( outer );

        // Set before updateViews and showDialog, so both see the info as ready.
        outer.trackInfoReady =
            true;

        Audioplayer_1598045506_bad676abf8.updateViews ( outer );
        outer.showDialog ( 2 );
    }
}
