/*
 * Track-info callback for one item: it removes dialog 3, clears the pending request, fills the
 * outer player's title, artist, album, genre, composer and path, refreshes the text and controls,
 * then shows dialog 2.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045260_a6f191c3c7$17 implements TrackInfoListener {

    final Audioplayer_1584045260_a6f191c3c7 outer;
    final AudioItem item;

    Audioplayer_1584045260_a6f191c3c7$17(Audioplayer_1584045260_a6f191c3c7 p,
                                 final AudioItem audioItem) {
        outer = p;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {

        outer.removeDialog(3);
        Audioplayer_1584045260_a6f191c3c7.clearTrackInfoRequest(outer);
        outer.title = item.title;

        // A null result blanks artist, album and genre; composer is blank in both cases.
        if (result != null) {
            outer.artist = result.artist;
            outer.album = result.album;
            outer.genre = result.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.composer = "";
        outer.path = item.location;

        Audioplayer_1584045260_a6f191c3c7.updateTrackInfoText(outer);

        outer.resultReady = true;

        Audioplayer_1584045260_a6f191c3c7.updatePlaybackControls(outer);

        outer.showDialog(2);
    }
}
