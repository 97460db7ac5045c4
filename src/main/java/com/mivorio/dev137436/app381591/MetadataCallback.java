/*
 * Lets a screen cancel a metadata load without knowing the concrete task type behind it.
 */
package com.mivorio.dev137436.app381591;

/** A track-info task that the screen can cancel (AsyncTask.cancel answers it). */
public interface MetadataCallback {
    boolean cancel(boolean mayInterruptIfRunning);
}
