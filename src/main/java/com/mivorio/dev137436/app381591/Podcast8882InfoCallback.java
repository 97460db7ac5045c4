package com.mivorio.dev137436.app381591;

/**
 * Binds a UrlInfoTask result to the item whose info was requested.
 */
final class Podcast8882InfoCallback implements UrlInfoTask.Callback {
    final Podcast8882 owner;
    final AudioItem audioItem;

    Podcast8882InfoCallback(Podcast8882 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    /**
     * When Shoutcast info received, display the info.
     */
    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Remember the URL of streams that failed with these error codes.
        switch (errorCode) {
            // Only codes -1 and -3 store the URL. Other errors are ignored, and lastBadUrl keeps
            // its earlier value.
            case -1:
            case -3:
                owner.lastBadUrl = url;
                break;
        }
    }
}
