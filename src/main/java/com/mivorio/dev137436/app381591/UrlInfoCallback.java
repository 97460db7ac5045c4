package com.mivorio.dev137436.app381591;

final class UrlInfoCallback implements UrlInfoTask.Callback {
	final Radio84292 radio;
	final AudioItem item;

	UrlInfoCallback(Radio84292 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onError(String url, int status) {
		// Statuses -3 and -1 record the url in lastBadHtml. All other statuses are ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		// Passes the info on together with the item captured at construction.
		radio.onTrackInfoLoaded(item, shoutcastinfo);
	}
}
