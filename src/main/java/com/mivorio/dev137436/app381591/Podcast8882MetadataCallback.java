/*
 * Metadata listener for one AudioItem that fills the owner's track fields from the loaded metadata
 * and the item's title and description. It then refreshes the display, sets showingTrackInfo and
 * shows the track-info dialog.
 */
package com.mivorio.dev137436.app381591;

final class Podcast8882MetadataCallback implements MetadataListener {
    final Podcast8882 owner;
    final AudioItem audioItem;

    Podcast8882MetadataCallback(Podcast8882 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    /**
     * When metadata received, display the info.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Display track info
        owner.removeDialog(Podcast8882.DLG_STREAM_INFO_TASK);
        owner.resetTrackDisplay();
        owner.trackTitle = audioItem.title;
        // Null metadata sets artist, album and year to empty strings.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = audioItem.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;

        // Display Dialog containing track info
        owner.prepareTrackDialog();
        owner.showDialog(Podcast8882.DLG_TRACK_INFO);
    }
}
