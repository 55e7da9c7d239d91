package com.telvavan.terpopuler.rafael;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {
    final Audioplayer_1598045506_bad676abf8 this$0;

   AudioplayerToastRunnable(Audioplayer_1598045506_bad676abf8 this$0) {
        super();
        this.this$0 = this$0;
    }

	@Override
	public final void run() {
	    // Only the dialog and the toast change. The track fields and trackInfoReady stay as they were.
	    this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
