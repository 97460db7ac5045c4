/*
 * Fills the radio's track-info fields from the tags loaded for one item and opens the track dialog
 * once loading has finished.
 */
package com.mivorio.dev137436.app381591;

final class StreamInfoCallback
    implements MetadataListener
{
    final Radio84292 radio;
    final AudioItem item;

    StreamInfoCallback(Radio84292 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata metadata)
    {
    	radio.removeDialog(3);
    	// Every field is reset and refilled before prepareTrackDialog, so no value from a previous
    	// track can remain.
    	radio.resetTrackDisplay();
    	radio.trackInfoTitle = item.title;
        if(metadata != null)
        {
        	radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        } else
        {
        	// When metadata is null, the item's own title and description are still shown, with
        	// empty tag fields.
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // No shoutcast text is shown on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackDialog();
        radio.showDialog(2);
    }
}
