package com.mivorio.dev137436.app381591;

final class Radio84292$15 implements UrlInfoTask.OnUrlInfoListener {
	final Radio84292 radio;
	final AudioItem item;

	Radio84292$15(Radio84292 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onUrlResult(String url, int status) {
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
		Radio84292.access$2900(radio, item, shoutcastinfo);
	}
}
