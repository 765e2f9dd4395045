package com.bririvia.gharib;

/**
 * Fills the track info fields for one AudioItem once its info arrives, then shows dialog 2.
 */
final class Audioplayer_1584045509_a4fb76159f$17 implements TrackInfoListener
{
    final Audioplayer_1584045509_a4fb76159f this$0;
    final AudioItem audioItem;

    Audioplayer_1584045509_a4fb76159f$17( final Audioplayer_1584045509_a4fb76159f this$0, final AudioItem audioItem ) 
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) 
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.this$0.removeDialog(3);
        Audioplayer_1584045509_a4fb76159f.clearTrackInfoRequest(this.this$0);
        this.this$0.trackInfoTitle = this.audioItem.title;
        // With no track info, artist, album and genre are set to empty strings so that no value
        // from an earlier track remains.
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // Title and location always come from the AudioItem, and the comment is always cleared,
        // whatever trackInfo holds.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.audioItem.location;
        Audioplayer_1584045509_a4fb76159f.updateTrackInfoText(this.this$0);
        this.this$0.trackInfoRequested = true;
        Audioplayer_1584045509_a4fb76159f.updatePlaybackControls(this.this$0);
        this.this$0.showDialog(2);
    }
}
