package com.telvavan.terpopuler.rafael;

final class AudioplayerRetryRunnable implements Runnable {
    final Audioplayer_1598045793_7276eee56b this$0;
    final AudioItem item;

   AudioplayerRetryRunnable(Audioplayer_1598045793_7276eee56b this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void run() {
	    // Fills the same fields as AudioplayerMetaListener, but with all metadata empty.
	    this$0.removeDialog(3);

	    // show the track info without metadata
	    Audioplayer_1598045793_7276eee56b.access$5300(this$0);
	    // Called before the fields are set and before infoLoaded, which is the reverse of the
	    // metadata path.
	    Audioplayer_1598045793_7276eee56b.access$5500(this$0);

	    this$0.title = item.title;
	    this$0.artist = "";
	    this$0.album = "";
	    this$0.genre = "";
	    this$0.comment = "";
	    this$0.url = item.url;

	    Audioplayer_1598045793_7276eee56b.access$5100(this$0);

	    this$0.infoLoaded = true;

	    this$0.showDialog(2);
	}
}
