package com.telvavan.terpopuler.rafael;

final class AudioplayerTrackListener implements TrackDownloader.Callback {
    final Audioplayer_1598045506_bad676abf8 this$0;
    final AudioItem item;

   AudioplayerTrackListener(Audioplayer_1598045506_bad676abf8 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

	@Override
	public final void onResult(TrackResult result) {
	    // Hands the result and this listener's item to the outer instance.
	    Audioplayer_1598045506_bad676abf8.handleTrackResult(this$0, item, result);
	}

	@Override
	public final void onStatus(String url, int error) {
		// Only errors -3 and -1 record the failing URL. All other errors are ignored.
		if (error == -3
				|| error == -1) {
			this$0.statusMessage = url;
		}
	}
}
