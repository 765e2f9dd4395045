package com.bririvia.gharib;

final class Audioplayer_1584045260_a6f191c3c7$18 implements Runnable {

    final Audioplayer_1584045260_a6f191c3c7 outer;
    final AudioItem item;

    Audioplayer_1584045260_a6f191c3c7$18(Audioplayer_1584045260_a6f191c3c7 p,
                                 final AudioItem audioItem) {
        outer = p;
        item = audioItem;
    }

    @Override
    public final void run() {

        // Same steps as the track-info callback with no info: all metadata is blank. Here the
        // controls are refreshed before the fields are assigned.
        outer.removeDialog(3);

        Audioplayer_1584045260_a6f191c3c7.clearTrackInfoRequest(outer);

        Audioplayer_1584045260_a6f191c3c7.updatePlaybackControls(outer);

        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.composer = "";
        outer.path = item.location;

        Audioplayer_1584045260_a6f191c3c7.updateTrackInfoText(outer);

        outer.resultReady = true;

        outer.showDialog(2);
    }
}
