package com.telvavan.terpopuler.rafael;

/**
 * Download callback bound to one item. It passes results to the outer class's static handler.
 */
final class Audioplayer_1598045506_bad676abf8$16
    implements TrackDownloader.Callback {
 
    final Audioplayer_1598045506_bad676abf8 outer
    ;

    final AudioItem item
    ;

    Audioplayer_1598045506_bad676abf8$16 ( 
        Audioplayer_1598045506_bad676abf8 outer_,
        final AudioItem item_) {

        outer = 
            outer_;

        item = 
            item_;
    }

    // Polymorphic methods
        
    @Override
    public final void 
        onResult ( TrackResult result ) {
            
        Audioplayer_1598045506_bad676abf8.handleTrackResult ( outer, item, result );
    }

    @Override
    public final void
        onStatus ( String message, int status ) {

        // Only statuses -3 and -1 store the message. All other statuses are ignored.
        if ( status == -3 ||
             status == -1 ) {

            outer.statusMessage = 
                message;
        }
    }
}
