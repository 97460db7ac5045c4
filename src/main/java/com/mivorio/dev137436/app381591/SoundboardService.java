/*
 * Runs soundboard playback on top of AudioService. onStartCommand maps each action string in an
 * incoming Intent to a playback method of the base class, and an unknown action or a null intent
 * does nothing. When the player is prepared, the service marks the state Playing, puts the title
 * in the notification and starts playback. The action getters return the same strings that
 * onStartCommand matches, so the two must change together, and the progress and state hooks are
 * left empty here.
 */
package com.mivorio.dev137436.app381591;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;

        // A null intent is skipped, and the service still returns START_NOT_STICKY.
        if (intent != null) {
            action = intent.getAction();

            if ("com.mivorio.dev137436.app381591.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app381591.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to

        // restart in case it's killed.
    }

    @Override
    final protected void onPlaybackReleased() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification shows the current title followed by the localized playing label in
        // parentheses; state and notification are updated before startPlayer runs.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onProgress(String file, long position) {
    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onProgramChanged(String text) {

    }

    @Override
    final int getServiceId() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final void processPlayRequest(Intent commandIntent) {
        // A sound that is already playing restarts from the beginning when seeking is supported
        if (playbackState == PlaybackState.Playing && controller != null
                && controller.supportsAction(PlayerController.MediaAction.SEEK_TO)) {
            controller.seekTo(0);
        }
        // Seeking only rewinds the sound, and the base class then handles the play request as
        // usual.
        super.processPlayRequest(commandIntent);
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when it is not already held, and the state becomes Focused only
        // if the request is granted, so after a null helper or a refusal the next call tries
        // again.
        if (focusState != FocusState.Focused) {
            // Transient focus that allows ducking suits short sounds, because other audio may
            // lower its volume instead of stopping.
            if ((audioFocusHelper != null) && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = FocusState.Focused;
        }
    }

    @Override
    public final String getPlayAction() {
        // This must match the PLAY string tested in onStartCommand, or intents built from this
        // getter would be ignored.
        return "com.mivorio.dev137436.app381591.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app381591.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app381591.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app381591.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app381591.soundboard.action.REWIND";
    }
}
