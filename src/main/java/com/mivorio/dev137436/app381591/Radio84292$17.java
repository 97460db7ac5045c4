package com.mivorio.dev137436.app381591;

final class Radio84292$17
    implements Runnable
{
    final Radio84292 radio;
    final AudioItem item;

    Radio84292$17(Radio84292 radio1, AudioItem audioitem)
    {
    	radio = radio1;
        item = audioitem;
    }

    @Override
	public final void run()
    {
    	radio.removeDialog(3);
    	Radio84292.access$5000(radio);
    	Radio84292.access$5200(radio);
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
        Radio84292.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
