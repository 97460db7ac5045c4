package com.mivorio.dev137436.app381591;

final class Radio84292$16
    implements MetadataListener
{
    final Radio84292 radio;
    final AudioItem item;

    Radio84292$16(Radio84292 radio1, AudioItem audioitem)
    {
    	radio = radio1;
        item = audioitem;
    }

    @Override
	public final void onMetadataLoaded(TrackMetadata metadata)
    {
    	radio.removeDialog(3);
    	Radio84292.access$5000(radio);
    	radio.trackInfoTitle = item.title;
        if(metadata != null)
        {
        	radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        } else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // No shoutcast text is shown on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio84292.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio84292.access$5200(radio);
        radio.showDialog(2);
    }
}
