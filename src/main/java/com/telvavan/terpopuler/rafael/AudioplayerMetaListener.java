package com.telvavan.terpopuler.rafael;

final class AudioplayerMetaListener implements MetaCallback {
    final Audioplayer_1598045793_7276eee56b this$0;
    final AudioItem item;

   AudioplayerMetaListener(Audioplayer_1598045793_7276eee56b this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }


    @Override
    public final void onMetaLoaded(TrackMeta meta) {
        this$0.removeDialog(3);

        Audioplayer_1598045793_7276eee56b.access$5300(this$0);

        this$0.title = item.title;

        // Without metadata, the fields are cleared so values from the previous track do not stay.
        if (meta != null) {
            this$0.artist = meta.artist;
            this$0.album = meta.album;
            this$0.genre = meta.genre;
        }
        else {  // no metadata available
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }

        this$0.comment = "";
        this$0.url = item.url;

        Audioplayer_1598045793_7276eee56b.access$5100(this$0);

        // Here infoLoaded is set after the fields and before access$5500 and showDialog(2).
        // AudioplayerRetryRunnable calls access$5500 earlier.
        this$0.infoLoaded = true;

        Audioplayer_1598045793_7276eee56b.access$5500(this$0);

        this$0.showDialog(2);
    }
}
