/*
 * A Runnable that removes dialog 3 from the given Radio84292 activity and then shows a long toast
 * with the unable_to_get_track_info text.
 */
package com.mivorio.dev137436.app381591;

import android.widget.Toast;

final class NoItemReporter
    implements Runnable
{
    final Radio84292 radio;

    NoItemReporter(Radio84292 radio)
    {
    	this.radio = radio;
    }

    @Override
	public final void run()
    {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
