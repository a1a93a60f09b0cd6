/*
 * Robolectric tests of the live stream through Android Auto browsing, the lock-screen
 * notification, the session callback and media-button key events. Each test drives the callback or
 * a notification action. It then uses runNext to check the start intent the app issued and deliver
 * it to a StreamService controller. Finally it asserts on the player, the application flags, the
 * session state or the logged analytics events.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppComponentFactory;
import android.app.Notification;
import android.app.UiModeManager;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class StreamServiceTest extends ServiceTestBase {
    @Test
    public void androidAutoRootHoldsListenLiveAndPodcastsOnceAPlaylistExists() {
        List<MediaBrowserCompat.MediaItem> root = browse(null);
        assertEquals(1, root.size());
        assertEquals("listenLiveMediaId", root.get(0).getMediaId());
        assertEquals("Listen Live", root.get(0).getDescription().getTitle().toString());
        assertTrue(root.get(0).isPlayable());
        assertNotNull(root.get(0).getDescription().getIconBitmap());

        PodcastServiceTest.addPlaylist("p1", "Mornings");
        root = browse(null);
        assertEquals("podcastsMediaId", root.get(1).getMediaId());
        assertTrue(root.get(1).isBrowsable());
    }

    @Test
    public void lockScreenButtonStopsAndPlaysTheStream() throws Exception {
        // Started directly with PLAY; idling lets the prepared stream begin.
        ServiceController<StreamService> stream = Robolectric.buildService(StreamService.class, new Intent(PLAY)).create().startCommand(0, 1);
        idle();
        assertTrue(stream.get().mPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(STREAM_URL), shadowOf(stream.get().mPlayer).getDataSource());
        Notification notification = notification(1);
        assertEquals("Listen Live", notification.extras.getString(Notification.EXTRA_TITLE));
        // Public visibility shows the notification's controls on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);

        // The first action is pause while playing. It reaches the receiver, which logs a
        // lock-screen pause and starts the service with STOP.
        notification.actions[0].actionIntent.send();
        idle();
        runNext(StreamService.class, STOP, stream);
        assertFalse(app.isPlaying());
        assertTrue(logged("streaming_player", "action=pause", "source=lock screen"));

        // Read again, because the service reposted notification 1 with Play as its first action.
        notification = notification(1);
        assertEquals("Play", notification.actions[0].title);
        notification.actions[0].actionIntent.send();
        idle();
        runNext(StreamService.class, PLAY, stream);
        assertTrue(app.isPlaying());
    }

    @Test
    public void androidAutoPlaysAndPausesListenLive() {
        MediaSessionCompat.Callback callback = callbackOf(Robolectric.setupService(AndroidAutoService.class));
        // With car mode on, the callback's play is logged with the source android auto.
        app.getSystemService(UiModeManager.class).enableCarMode(0);
        callback.onPlayFromMediaId("listenLiveMediaId", null);
        assertTrue(logged("streaming_player", "action=play", "source=android auto"));
        ServiceController<StreamService> stream = runNext(StreamService.class, PLAY, null);
        idle();
        PlaybackStateCompat state = app.getmSession().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // While playing, the session's actions mask is exactly ACTION_STOP, with no seek or skip
        // bits.
        assertEquals(PlaybackStateCompat.ACTION_STOP, state.getActions());

        callback.onPause();
        runNext(StreamService.class, STOP, stream);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, app.getmSession().getController().getPlaybackState().getState());

        // A second pause while stopped must start nothing.
        callback.onPause();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playPauseKeyTogglesTheStreamAndOtherEventsAreLeft() throws Exception {
        MediaSessionCompat.Callback callback = callbackOf(Robolectric.setupService(AndroidAutoService.class));
        Intent playPause = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // true means the callback handled the event.
        assertTrue(callback.onMediaButtonEvent(playPause));
        ServiceController<StreamService> stream = runNext(StreamService.class, PLAY, null);
        assertTrue(logged("streaming_player", "action=play", "source=lock screen"));

        assertTrue(callback.onMediaButtonEvent(playPause));
        runNext(StreamService.class, STOP, stream);
        assertFalse(app.isPlaying());
        assertTrue(logged("streaming_player", "action=pause", "source=lock screen"));

        assertFalse(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))));
        assertFalse(callback.onMediaButtonEvent(new Intent(Intent.ACTION_VIEW)));
        assertNull(shadowOf(app).getNextStartedService());
        // The system makes the receiver that the session names from its class name alone.
        assertNotNull(new AppComponentFactory().instantiateReceiver(getClass().getClassLoader(),
                AndroidAutoService.MediaButtonIntentReceiver.class.getName(), playPause));
    }
}
