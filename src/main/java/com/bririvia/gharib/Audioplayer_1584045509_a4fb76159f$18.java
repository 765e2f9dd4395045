/*
 * Fallback that fills the owner's track-info fields from the audio item alone, with artist, album,
 * genre and comment left empty, and then shows dialog 2 as the info listener does.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045509_a4fb76159f$18 implements Runnable
{
    final Audioplayer_1584045509_a4fb76159f owner;
    final AudioItem audioItem;

    Audioplayer_1584045509_a4fb76159f$18( final Audioplayer_1584045509_a4fb76159f owner, final AudioItem audioItem ) 
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audioplayer_1584045509_a4fb76159f.clearTrackInfoRequest(this.owner);
        // Unlike in $17, updatePlaybackControls runs here before the fields are filled.
        Audioplayer_1584045509_a4fb76159f.updatePlaybackControls(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.audioItem.location;
        Audioplayer_1584045509_a4fb76159f.updateTrackInfoText(this.owner);
        this.owner.trackInfoRequested = true;
        this.owner.showDialog(2);
    }
}
