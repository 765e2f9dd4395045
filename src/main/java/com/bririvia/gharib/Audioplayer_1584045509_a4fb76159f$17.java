/*
 * Fills the owner's track-info fields once info for one audio item arrives, then refreshes the
 * text and the controls and shows dialog 2.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045509_a4fb76159f$17 implements TrackInfoListener
{
    final Audioplayer_1584045509_a4fb76159f owner;
    final AudioItem audioItem;

    Audioplayer_1584045509_a4fb76159f$17( final Audioplayer_1584045509_a4fb76159f owner, final AudioItem audioItem ) 
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) 
    {
        this.owner.removeDialog(3);
        Audioplayer_1584045509_a4fb76159f.clearTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // Title and location always come from the audio item; artist, album and genre come from
        // trackInfo, or become empty strings when it is null, and the comment is always cleared.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.audioItem.location;
        Audioplayer_1584045509_a4fb76159f.updateTrackInfoText(this.owner);
        // Set before updatePlaybackControls, so the controls already see the request as completed.
        this.owner.trackInfoRequested = true;
        Audioplayer_1584045509_a4fb76159f.updatePlaybackControls(this.owner);
        this.owner.showDialog(2);
    }
}
