package com.telvavan.terpopuler.rafael;

final class AudioplayerTrackListener implements TrackDownloader.Listener {
    final Audioplayer_1598045793_7276eee56b this$0;
    final AudioItem item;

   AudioplayerTrackListener(Audioplayer_1598045793_7276eee56b this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void onResult(TrackResult result) {
	    // Hands the result and this listener's item to the outer instance.
	    Audioplayer_1598045793_7276eee56b.access$3300(this$0, item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only errors -3 and -1 record the failing URL. All other errors are ignored.
		if (error == -3
				|| error == -1) {
			this$0.failedUrl = url;
		}
	}
}
