package com.telvavan.terpopuler.rafael;

final class AudioplayerRetryRunnable implements Runnable {
    final Audioplayer_1598045506_bad676abf8 this$0;
    final AudioItem item;

   AudioplayerRetryRunnable(Audioplayer_1598045506_bad676abf8 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void run() {
	    // Fills the same fields as AudioplayerMetaListener, but with all metadata empty.
	    this$0.removeDialog(3);

	    // show the track info without metadata
	    Audioplayer_1598045506_bad676abf8.clearTrackInfo(this$0);
	    this$0.infoTitle = item.title;
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoGenre = "";
	    this$0.infoComment = "";
	    this$0.infoUrl = item.url;

	    Audioplayer_1598045506_bad676abf8.applyTrackInfo(this$0);

	    this$0.trackInfoReady = true;

	    Audioplayer_1598045506_bad676abf8.updateViews(this$0);

	    this$0.showDialog(2);
	}
}
