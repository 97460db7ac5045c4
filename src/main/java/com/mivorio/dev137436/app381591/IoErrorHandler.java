/*
 * When run, removes dialog 3 from radio, resets and prepares the track display, fills the track
 * fields with only item's title and description (the others left blank), then marks track info as
 * showing and shows dialog 2.
 */
package com.mivorio.dev137436.app381591;

final class IoErrorHandler
    implements Runnable
{
    final Radio84292 radio;
    final AudioItem item;

    IoErrorHandler(Radio84292 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run()
    {
    	radio.removeDialog(3);
    	radio.resetTrackDisplay();
    	radio.prepareTrackDialog();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
        radio.refreshTrackDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
