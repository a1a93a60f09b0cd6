/*
 * Handles podcast playback commands that arrive as start intents. onStartCommand switches on the
 * action and drives the MediaPlayer, then reposts notification 2 with the selected podcast's title
 * and the shared podcastPlaying flag. setPlaying keeps that flag and the session's playback state
 * in step. The overridden toggleMediaPlaybackState adds the two jump actions after the base class
 * has set the state. The static helpers turn Realm rows into Android Auto browse items and send
 * them through the given Result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast, pauses, resumes and jumps 30 s. It shares the application's media
 * session through AndroidAutoService, offers the car the jump actions and shows the podcast's
 * lock-screen notification. It also fills Android Auto's podcast browse nodes.
 */
public class PodcastService extends AndroidAutoService {
    /**
     * 30 s in milliseconds, the step of both jump actions.
     */
    private static final int JUMP_MS = 30000;

    /**
     * Null until the first successful play. Each later play() releases this player before
     * replacing it.
     */
    protected MediaPlayer mPlayer;

    /**
     * Adds one browsable item per playlist to mediaItems, in the order given, then closes the
     * passed realm and sends the list. The caller must not use that realm or its rows afterwards.
     * The context is unused.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Lists only the podcasts whose playlistId equals parentMediaId, as playable items. An unknown
     * id gives an empty list, which is still sent. The passed realm is closed.
     */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
            String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * The mediaId is what Android Auto hands back when the item is browsed or played.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        return new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action, which matches no case, so only the notification is
        // refreshed.
        String action = intent == null ? "" : intent.getAction();
        switch (action) {
            // Always reloads the selected podcast from the start, even when a player already
            // exists.
            case "com.quarotor.witl.ACTION_PLAYER_PLAY_REMOTE":
                play();
                break;
            case "com.quarotor.witl.ACTION_PLAYER_PLAY":
                // Resumes an existing player where it paused; only with no player yet does it load
                // the selected podcast.
                if (mPlayer == null) {
                    play();
                } else {
                    mPlayer.start();
                    setPlaying(true);
                }
                break;
            case "com.quarotor.witl.ACTION_PLAYER_STOP":
                // Pauses rather than releases, so a later PLAY resumes at the same position. The
                // flag is cleared even when there is no player.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                setPlaying(false);
                break;
            // Jumps do nothing without a player and leave the playing flag unchanged.
            case "com.quarotor.witl.ACTION_PLAYER_FORWARD":
                seekBy(JUMP_MS);
                break;
            case "com.quarotor.witl.ACTION_PLAYER_BACKWARD":
                seekBy(-JUMP_MS);
                break;
        }
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // The title falls back to "Podcasts" when nothing is selected or the selected URL has no
        // row.
        showPlayerNotification(2, podcast == null ? "Podcasts" : podcast.getTitle(), R.drawable.android_auto_podcasts,
                BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class);
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Plays the selected podcast from the start. */
    private void play() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // With no selection it returns here, leaving any current player and the flags untouched.
        if (podcast == null) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        // If startWhenPrepared gives null, mPlayer stays null, because the old player is already
        // released. The current player and the flags stay as they were, and the next PLAY goes
        // back through play().
        mPlayer = startWhenPrepared(podcast.getPodcastURL());
        if (mPlayer == null) {
            return;
        }
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        setPlaying(true);
    }

    private void setPlaying(boolean isPlaying) {
        // onStartCommand reads this flag right after the switch to label the notification.
        BrandedApplication.getContext().setPodcastPlaying(isPlaying);
        toggleMediaPlaybackState(isPlaying);
    }

    private void seekBy(int milliseconds) {
        if (mPlayer != null) {
            // Clamps the target to 0..duration. At 10 s, back gives max(0, -20000) = 0. At 590 s
            // of a 600 s episode, forward gives min(600000, 620000) = 600000.
            mPlayer.seekTo(Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + milliseconds)));
        }
    }

    /** Adds the car's jump actions to the playing or stopped state. */
    @Override
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        // Must come first: the builder below copies the state that super has just set. In the
        // reverse order the actions would be added to the old state, and super would then
        // overwrite it.
        super.toggleMediaPlaybackState(isPlaying);
        mSession.setPlaybackState(new PlaybackStateCompat.Builder(mSession.getController().getPlaybackState())
                .addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, "Back 30 s", R.drawable.android_auto_jump_back)
                .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, "Forward 30 s", R.drawable.android_auto_jump_forward)
                .build());
    }
}
