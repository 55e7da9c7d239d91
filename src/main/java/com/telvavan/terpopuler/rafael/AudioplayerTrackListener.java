/*
 * Download callback bound to one audio item: each result is handed, together with that item, to
 * the outer player's static handleTrackResult, while status updates may store their message on the
 * player.
 */
package com.telvavan.terpopuler.rafael;

final class AudioplayerTrackListener implements TrackDownloader.Callback {
    final Audioplayer_1598045506_bad676abf8 outer;
    final AudioItem item;

    AudioplayerTrackListener(Audioplayer_1598045506_bad676abf8 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onResult(TrackResult result) {
	    Audioplayer_1598045506_bad676abf8.handleTrackResult(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int status) {
		// Only statuses -3 and -1 record the message. All other statuses are ignored.
		if (status == -3
				|| status == -1) {
			// A later matching status overwrites the earlier message; nothing in this class clears
			// it.
			outer.statusMessage = message;
		}
	}
}
