/*
 * Runnable that, when run, removes the stream-info dialog from its owner and shows a long toast
 * saying track info could not be fetched.
 */
package com.mivorio.dev137436.app381591;

import android.widget.Toast;

final class Podcast8882ErrorTask implements Runnable {
    final Podcast8882 owner;

    Podcast8882ErrorTask(Podcast8882 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast8882.DLG_STREAM_INFO_TASK);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
