/*
 * Robolectric tests of podcast browsing and playback along the routes used by Android Auto, the
 * lock screen and transport controls. Before each test, two playlists and two episodes are stored
 * in Realm, and the session callback is taken from a newly set-up AndroidAutoService. The callback
 * issues start intents, which runNext checks and delivers to a PodcastService controller. playE1
 * is the common first step: it selects episode e1 by media id, starts the service and idles the
 * main looper so the prepared player begins.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

public class PodcastServiceTest extends ServiceTestBase {
    /**
     * The session callback that Android Auto's controls reach; it is taken again before each test.
     */
    MediaSessionCompat.Callback callback;

    static void addPlaylist(String playlistId, String title) {
        PodcastPlaylist playlist = new PodcastPlaylist();
        playlist.setPlaylistId(playlistId);
        playlist.setTitle(title);
        // Writes straight into the default Realm, which the application initialised in onCreate.
        Realm.getDefaultInstance().insert(playlist);
    }

    static void addPodcast(String podcastId, String url, String playlistId) {
        Podcast podcast = new Podcast();
        podcast.setPodcastId(podcastId);
        podcast.setTitle("Episode " + podcastId);
        podcast.setPodcastURL(url);
        podcast.setPlaylistId(playlistId);
        Realm.getDefaultInstance().insert(podcast);
    }

    @Before
    public void setUpPodcasts() {
        // Inserted out of title order, with Weekends first, so the browse test shows that
        // playlists come back sorted by title rather than by insertion.
        addPlaylist("p2", "Weekends");
        addPlaylist("p1", "Mornings");
        // Only e1 uses PODCAST_URL, for which the base class registered a 600 s media info; e2's
        // URL has none.
        addPodcast("e1", PODCAST_URL, "p1");
        addPodcast("e2", "http://localhost:8000/episode-2.mp3", "p2");
        callback = callbackOf(Robolectric.setupService(AndroidAutoService.class));
    }

    ServiceController<PodcastService> playE1() {
        // Choosing e1 must start PodcastService with the _REMOTE play action, which loads the
        // podcast from the start.
        callback.onPlayFromMediaId("e1", null);
        ServiceController<PodcastService> podcast = runNext(PodcastService.class, PLAY + "_REMOTE", null);
        // Idling lets the player finish preparing and start playing.
        idle();
        return podcast;
    }

    static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        return items.stream().map(MediaBrowserCompat.MediaItem::getMediaId).collect(Collectors.toList());
    }

    @Test
    public void podcastsListPlaylistsByTitleAndAPlaylistItsPodcasts() {
        List<MediaBrowserCompat.MediaItem> playlists = browse("podcastsMediaId");
        assertEquals(List.of("p1", "p2"), ids(playlists));
        assertEquals("Mornings", playlists.get(0).getDescription().getTitle().toString());
        assertTrue(playlists.get(0).isBrowsable());

        List<MediaBrowserCompat.MediaItem> podcasts = browse("p1");
        assertEquals(List.of("e1"), ids(podcasts));
        assertEquals("Episode e1", podcasts.get(0).getDescription().getTitle().toString());
        assertTrue(podcasts.get(0).isPlayable());
        assertTrue(browse("unknown").isEmpty());
    }

    @Test
    public void androidAutoPlaysAPodcastById() {
        ServiceController<PodcastService> podcast = playE1();
        // The selection is held as a URL, so this also checks the URL lookup back to e1.
        assertEquals("e1", app.getSelectedPodcast().getPodcastId());
        assertEquals(DataSource.toDataSource(PODCAST_URL), shadowOf(podcast.get().mPlayer).getDataSource());
        assertTrue(podcast.get().mPlayer.isPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());

        // An unknown media id must start no service.
        callback.onPlayFromMediaId("unknown", null);
        assertNull(nextStartOf(PodcastService.class));
    }

    @Test
    public void lockScreenStopPausesThePodcastOnlyWhenOneIsSelected() throws Exception {
        // With nothing selected yet, the lock-screen stop broadcast starts no service.
        app.sendBroadcast(new Intent("com.quarotor.witl.BROADCAST_PLAYER_STOP").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class));
        idle();
        assertNull(nextStartOf(PodcastService.class));

        ServiceController<PodcastService> podcast = playE1();
        // The first notification action is pause while playing. It must reach the receiver, which
        // logs the pause and starts the service with STOP.
        notification(2).actions[0].actionIntent.send();
        idle();
        runNext(PodcastService.class, STOP, podcast);
        assertFalse(podcast.get().mPlayer.isPlaying());
        assertFalse(app.isPodcastPlaying());
        // The trailing space in "podcast " matches only the podcast event, not podcast_player.
        assertTrue(logged("podcast ", "action=pause", "podcast_id=e1"));
        assertTrue(logged("podcast_player", "event=audio_pause", "source=lock screen", "podcast_id=e1"));
        // After the pause, the service reposts the notification with the first action relabelled
        // Play.
        assertEquals("Play", notification(2).actions[0].title);
    }

    @Test
    public void carJumpsMoveThePodcast30sAndBackStopsAtZero() {
        ServiceController<PodcastService> podcast = playE1();
        // Once playing, the session state carries both custom actions, back first and then
        // forward.
        assertEquals(List.of("jumpBack30", "jumpForward30"), app.getmSession().getController().getPlaybackState()
                .getCustomActions().stream().map(PlaybackStateCompat.CustomAction::getAction).collect(Collectors.toList()));

        // Starting at 0, back gives max(0, -30000) = 0 and forward then gives 30000. The expected
        // 30000 therefore shows that the backward jump stopped at 0.
        callback.onCustomAction("jumpBack30", null);
        runNext(PodcastService.class, "com.quarotor.witl.ACTION_PLAYER_BACKWARD", podcast);
        callback.onCustomAction("jumpForward30", null);
        runNext(PodcastService.class, "com.quarotor.witl.ACTION_PLAYER_FORWARD", podcast);
        assertEquals(30000, podcast.get().mPlayer.getCurrentPosition());
    }

    @Test
    public void transportControlsPauseAndResumeThePodcast() {
        ServiceController<PodcastService> podcast = playE1();
        // onStop and onPlay must map to plain STOP and PLAY, which pause and resume the same
        // player instead of reloading it.
        callback.onStop();
        runNext(PodcastService.class, STOP, podcast);
        assertFalse(podcast.get().mPlayer.isPlaying());

        callback.onPlay();
        runNext(PodcastService.class, PLAY, podcast);
        assertTrue(podcast.get().mPlayer.isPlaying());
        assertTrue(app.isPodcastPlaying());
    }
}
