package com.telvavan.terpopuler.rafael;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a failure toast.
 */
final class Audioplayer_1598045506_bad676abf8$19 implements Runnable {
    final Audioplayer_1598045506_bad676abf8 outer;
    
    Audioplayer_1598045506_bad676abf8$19(final Audioplayer_1598045506_bad676abf8 outer_) {
        outer = outer_;
    }
        
    @Override
    public final void 
        run ( ) {
            
        outer.removeDialog ( 3 );
        // Toast needs a thread with a Looper, so this must be posted to one, such as the UI
        // thread.
        Toast.makeText ( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show ( );
    }
}
