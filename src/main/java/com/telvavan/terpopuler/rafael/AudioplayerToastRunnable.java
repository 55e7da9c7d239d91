package com.telvavan.terpopuler.rafael;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {
    final Audioplayer_1598045506_bad676abf8 outer;

    AudioplayerToastRunnable(Audioplayer_1598045506_bad676abf8 outer) {
        this.outer = outer;
    }

	@Override
	public final void run() {
	    // Only the dialog and the toast change. The track fields and trackInfoReady stay as they were.
	    outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
