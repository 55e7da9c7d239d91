package com.telvavan.terpopuler.rafael;

/**
 * Same fill as the metadata callback, but with only the title and URL from the item.
 */
final class Audioplayer_1598045506_bad676abf8$18 implements Runnable {
    final Audioplayer_1598045506_bad676abf8 outer;
    final AudioItem item;

    Audioplayer_1598045506_bad676abf8$18(final Audioplayer_1598045506_bad676abf8 outer_, final AudioItem item_ ) {
        outer = outer_;
        item = item_;
    }
        
    @Override
    public final void 
        run ( ) {
            
        outer.removeDialog ( 3 );
        Audioplayer_1598045506_bad676abf8.clearTrackInfo ( outer );

        outer.infoTitle =
            item.title;

        outer.infoArtist =
            "";

        outer.infoAlbum =
            "";

        outer.infoGenre =
            "";

        outer.infoComment =
            "";

        outer.infoUrl = item.url;

        Audioplayer_1598045506_bad676abf8.applyTrackInfo ( outer );

        outer.trackInfoReady =
            true;

        Audioplayer_1598045506_bad676abf8.updateViews ( outer );

        outer.showDialog ( 2 );
    }
}
