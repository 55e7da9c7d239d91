package com.telvavan.terpopuler.rafael;

final class AudioplayerMetaListener implements MetaCallback {
    final Audioplayer_1598045506_bad676abf8 this$0;
    final AudioItem item;

   AudioplayerMetaListener(Audioplayer_1598045506_bad676abf8 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }


    @Override
    public final void onMetaReceived(TrackMeta meta) {
        this$0.removeDialog(3);

        Audioplayer_1598045506_bad676abf8.clearTrackInfo(this$0);

        this$0.infoTitle = item.title;

        // Without metadata, the fields are cleared so values from the previous track do not stay.
        if (meta != null) {
            this$0.infoArtist = meta.artist;
            this$0.infoAlbum = meta.album;
            this$0.infoGenre = meta.genre;
        }
        else {  // no metadata available
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.infoComment = "";
        this$0.infoUrl = item.url;

        Audioplayer_1598045506_bad676abf8.applyTrackInfo(this$0);

        // Here trackInfoReady is set after the fields and before updateViews and showDialog(2).
        this$0.trackInfoReady = true;

        Audioplayer_1598045506_bad676abf8.updateViews(this$0);

        this$0.showDialog(2);
    }
}
