/*
 * Runnable that shows track info built only from the AudioItem's title and description. It blanks
 * artist, album, year and shoutcast, refreshes the display, sets showingTrackInfo and opens the
 * track-info dialog.
 */
package com.mivorio.dev137436.app381591;

final class Podcast8882TrackInfoTask implements Runnable {
    final Podcast8882 owner;
    final AudioItem audioItem;

    Podcast8882TrackInfoTask(Podcast8882 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast8882.DLG_STREAM_INFO_TASK);
        owner.resetTrackDisplay();
        // Here prepareTrackDialog runs before the track fields are set, unlike the metadata
        // callback.
        owner.prepareTrackDialog();

        // Display audio item info
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;

        // Display dialog
        owner.showDialog(Podcast8882.DLG_TRACK_INFO);
    }
}
