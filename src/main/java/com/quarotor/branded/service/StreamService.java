/*
 * Handles live-stream commands that arrive as start intents. PLAY opens the stream URL from
 * resources unless a player already exists. STOP releases the player, so the next PLAY opens the
 * URL again. Any other action only reposts notification 1. play() marks the stream as the current
 * player, and both paths set the application's playing flag and then the session state.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays and stops the live stream. It shares the application's media session through
 * AndroidAutoService and shows the stream's lock-screen notification.
 */
public class StreamService extends AndroidAutoService {
    protected MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Putting the constant first lets a null intent or action fall through both checks without
        // throwing.
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.witl.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.witl.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        showPlayerNotification(1, "Listen Live", R.drawable.android_auto_listen_live,
                BrandedApplication.getContext().isPlaying(), NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play() {
        // An existing player is kept, so a repeated PLAY does not restart the stream.
        if (mPlayer == null) {
            mPlayer = startWhenPrepared(getString(R.string.live_stream_url));
            if (mPlayer == null) {
                return;
            }
        }
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(true);
        toggleMediaPlaybackState(true);
    }

    private void stop() {
        if (mPlayer != null) {
            // Released rather than paused, so the next PLAY prepares the stream from its URL
            // again.
            mPlayer.release();
            mPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
        toggleMediaPlaybackState(false);
    }
}
