/*
 * Hands a UrlInfoTask's results to a Radio84292: error codes -1 and -3 become its lastBadUrl, and
 * each loaded info is passed on with the AudioItem this callback was built for.
 */
package com.mivorio.dev137436.app381591;

final class UrlInfoCallback implements UrlInfoTask.Callback {
	final Radio84292 radio;
	final AudioItem item;

	UrlInfoCallback(Radio84292 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 record the url in lastBadUrl. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadUrl = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Passes the info on together with the item captured at construction.
		radio.onTrackInfoLoaded(item, info);
	}
}
