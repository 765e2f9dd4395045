package com.bririvia.gharib;

/**
 * Shows dialog 2 for the AudioItem without track info: only title and location are filled, and
 * every other field is emptied.
 */
final class Audioplayer_1584045509_a4fb76159f$18 implements Runnable
{
    final Audioplayer_1584045509_a4fb76159f this$0;
    final AudioItem audioItem;

    Audioplayer_1584045509_a4fb76159f$18( final Audioplayer_1584045509_a4fb76159f this$0, final AudioItem audioItem ) 
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1584045509_a4fb76159f.clearTrackInfoRequest(this.this$0);
        // Unlike in $17, updatePlaybackControls runs here before the fields are filled.
        Audioplayer_1584045509_a4fb76159f.updatePlaybackControls(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.audioItem.location;
        Audioplayer_1584045509_a4fb76159f.updateTrackInfoText(this.this$0);
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
    }
}
