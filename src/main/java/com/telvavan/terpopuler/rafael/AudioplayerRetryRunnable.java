/*
 * Runnable fallback that shows an item's track info without metadata. It clears the outer player's
 * info, takes only the title and URL from the item and leaves the other fields empty, then marks
 * the info ready, refreshes views and replaces dialog 3 with dialog 2, in the same order as the
 * metadata listener.
 */
package com.telvavan.terpopuler.rafael;

final class AudioplayerRetryRunnable implements Runnable {
    final Audioplayer_1598045506_bad676abf8 outer;
    final AudioItem item;

    AudioplayerRetryRunnable(Audioplayer_1598045506_bad676abf8 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run() {
	    outer.removeDialog(3);

	    // show the track info without metadata
	    Audioplayer_1598045506_bad676abf8.clearTrackInfo(outer);
	    outer.infoTitle = item.title;
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoGenre = "";
	    outer.infoComment = "";
	    outer.infoUrl = item.url;

	    Audioplayer_1598045506_bad676abf8.applyTrackInfo(outer);

	    outer.trackInfoReady = true;

	    Audioplayer_1598045506_bad676abf8.updateViews(outer);

	    outer.showDialog(2);
	}
}
