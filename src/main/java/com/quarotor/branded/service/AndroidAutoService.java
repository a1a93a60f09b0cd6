/*
 * Exposes the app's audio to media-browser clients such as Android Auto. It offers a browse tree
 * with a Listen Live item and, when playlists exist, a Podcasts folder, and it runs a media
 * session whose transport callbacks are forwarded as action intents to StreamService or
 * PodcastService. onCreate creates or reuses a session stored on the application object and
 * publishes its token, and browse requests read playlists from Realm. Play and stop choose the
 * target service from the application's current player type and playing flags, so those values
 * decide where each command goes. Protected helpers publish playback state, start a URL player and
 * show a lock-screen notification.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * onCustomAction compares incoming action names against these exact strings. Both jump actions
     * go to PodcastService, and the jump distance is decided there.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    
    /**
     * Browse-tree ids. The root comes from onGetRoot. Any id that is not one of these three is
     * passed on to PodcastService as a parent id when browsing, and is looked up as a podcastId
     * when playing.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Once another instance has created the session, mSession is the application-wide one stored
     * on the application object rather than one owned by this service.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    
    /**
     * Receives the session's transport controls. Each playback handler forwards to
     * resumeAndroidAuto, stopAndroidAuto or playAndroidAuto. Analytics with the "android auto"
     * source are logged only when the device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            // Plain play resumes whichever player is current rather than starting a particular
            // item.
            resumeAndroidAuto();
            
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }
    
        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            // Pause and stop both go through stopAndroidAuto and are both logged as "pause".
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }
    
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }
    
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            
            // The media id picks either the live stream or a podcast; see playAndroidAuto.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }
    
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            // The search query is not used: this only resumes the current player.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }
        
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            
            // Both jumps always target PodcastService, even while the live stream is the current
            // player; unknown action names fall through without effect.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
            }
        }
    
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // super is not called, so this method alone decides which keys are handled; returning
            // true consumes the event.
            if (mSession == null) {
                return false;
            }
            
            if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                return false;
            }
            
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down is acted on; otherwise one press (down then up) would toggle playback
            // twice.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    resumeAndroidAuto();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stopAndroidAuto();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    stopAndroidAuto();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // The toggle decides from the stream's isPlaying flag, not from the podcast
                    // flag. Unlike the other handlers, it logs with the "lock screen" source.
                    if (BrandedApplication.getContext().isPlaying()) {
                        stopAndroidAuto();
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                    } else {
                        resumeAndroidAuto();
                        Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                    }

                    return true;
            }
            
            // Any other key code, such as next or previous, is reported as unhandled.
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The session token has to be set before a browser client's connection completes, so the
        // session is built in onCreate.
        setupMediaSession();
    }

    private void setupMediaSession() {
        // The component and pending broadcast are passed to a newly created session as its
        // media-button receiver, which points at MediaButtonIntentReceiver.
        final ComponentName eventReceiver = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(AndroidAutoService.this, 0,
                mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Only one session exists app-wide. The first instance creates it and stores it on the
        // application object, and later instances reuse it. Because of this, setting the callback
        // below replaces any earlier instance's callback.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(AndroidAutoService.this, "tsm media session", eventReceiver, mbrIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
    
        mController = new MediaControllerCompat(AndroidAutoService.this, mSession.getSessionToken());
    
        // These flags ask the session to deliver media buttons and transport controls to the
        // callback; setActive(true) makes it eligible to receive them.
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
    
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);
        mSession.setCallback(mMediaSessionCallback);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root; the client package, uid and hints are not consulted.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The playlist query runs for every parent id, sorted by title in ascending order. The
        // Realm instance opened here is closed in the root branch only, and in the other two
        // branches it is handed, together with result, to the PodcastService helpers.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

        // The root lists Listen Live first, as a playable item, and adds the browsable Podcasts
        // folder only when at least one playlist exists. For example, with zero playlists the
        // client sees a single item.
        if (parentMediaId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");
            MediaBrowserCompat.MediaItem listenLiveMediaItem = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(listenLiveMediaItem);
            
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastBrowserBuilder = new MediaDescriptionCompat.Builder();
                podcastBrowserBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastBrowserBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastBrowserBuilder.setTitle("Podcasts");
                MediaBrowserCompat.MediaItem podcastMediaItem = new MediaBrowserCompat.MediaItem(podcastBrowserBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(podcastMediaItem);
            }
            realm.close();

            // The root branch answers synchronously; the other branches leave sending the result
            // to the PodcastService helpers.
            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, AndroidAutoService.this);

        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, AndroidAutoService.this);
        }
        
        
    }
    
    private void playAndroidAuto(String id) {
        // The live id starts the stream service; every other id is treated as a podcastId in
        // Realm.
        if (id.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", id).findFirst();
            if (podcast != null) {
                // The podcast is selected on the application object by its URL. PodcastService is
                // started with ACTION_PLAYER_PLAY_REMOTE only if getSelectedPodcast then returns
                // non-null. An unknown id starts nothing.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    
                    Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
                }
            }
            
            // The Realm instance is closed whether or not a podcast was found.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // PODCASTS resumes PodcastService; any other player type resumes the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
        } else {
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing. For example, pausing an
        // already stopped podcast sends nothing, whereas resume always sends a play.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent startIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()){
            Intent startIntent = new Intent(AndroidAutoService.this, StreamService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, startIntent);
        }
    }

    /**
     * Only one action is advertised: STOP while playing, PLAY while stopped. A client therefore
     * shows a single toggle button. The position is always 0 and the speed 1.0, and no paused
     * state is ever reported.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat playbackState;
        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_STOP
                    )
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY
                    )
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        }
        
        mSession.setPlaybackState(playbackState);
    }

    /** A player that starts the URL once prepared, or null when the URL can't be set. */
    protected static MediaPlayer startWhenPrepared(String url) {
        // prepareAsync returns at once and playback starts later in the prepared listener. Nothing
        // here keeps the player, so the caller must release it.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            // The failed player is released so that its native resources are not held.
            player.release();
            return null;
        }
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        return player;
    }

    /**
     * Puts the player's lock-screen notification in the foreground. Its one action, Stop while
     * playing and Play while stopped, sends the matching broadcast to the receiver. After a stop
     * the service leaves the foreground and the notification stays, so that Play can be tapped.
     */
    protected void showPlayerNotification(int id, String title, int icon, boolean isPlaying, Class<? extends BroadcastReceiver> receiver) {
        // Creating a channel whose id already exists is allowed and only updates it, so running
        // this on every call is harmless.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("player", NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());
        Intent intent = new Intent(isPlaying ? "com.quarotor.witl.BROADCAST_PLAYER_STOP" : "com.quarotor.witl.BROADCAST_PLAYER_PLAY")
                .setClass(this, receiver);
        // The notification id doubles as the request code, so different players keep separate
        // pending intents; FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, "player")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(icon, isPlaying ? "Stop" : "Play", pendingIntent)
                .build();
        // startForeground must run first so the notification is posted before it is detached from
        // the service.
        startForeground(id, notification);
        if (!isPlaying) {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
    }
    
    /**
     * The session's media-button receiver. It reads only the key event and prints its action; it
     * never plays, pauses or stops anything.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            
            // The event field is overwritten on every broadcast, and a broadcast without a key
            // event returns before the broadcast is aborted.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception e) {
                
            }

            // handle by self, not send to other applications.
            abortBroadcast();
        }
    }
    
}
