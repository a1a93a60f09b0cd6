package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The app as Robolectric makes it from the manifest, and ways to reach its services as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String STREAM_URL = "http://localhost:8000/live";
    static final String PODCAST_URL = "http://localhost:8000/episode-1.mp3";
    static final String PLAY = "com.quarotor.witl.ACTION_PLAYER_PLAY";
    static final String STOP = "com.quarotor.witl.ACTION_PLAYER_STOP";

    BrandedApplication app;

    @Before
    public void setUpApp() {
        app = BrandedApplication.getContext();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PODCAST_URL), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callback that the service set on the session, which Android Auto's controls reach. */
    static MediaSessionCompat.Callback callbackOf(AndroidAutoService service) {
        return ReflectionHelpers.getField(service, "mMediaSessionCallback");
    }

    /** The next start of that service: Robolectric hands even an explicit broadcast to both receivers. */
    Intent nextStartOf(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().equals(new ComponentName(app, service)));
        return intent;
    }

    /** Checks the next start's action and hands it to the running service, or starts it when null. */
    <T extends AndroidAutoService> ServiceController<T> runNext(Class<T> service, String action, ServiceController<T> running) {
        Intent intent = nextStartOf(service);
        assertEquals(action, intent.getAction());
        return running == null ? Robolectric.buildService(service, intent).create().startCommand(0, 1)
                : running.withIntent(intent).startCommand(0, 2);
    }

    /** A node's children, through a MediaBrowserCompat connected to AndroidAutoService as Android Auto connects. */
    List<MediaBrowserCompat.MediaItem> browse(String parentId) {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.setupService(AndroidAutoService.class).onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle();
        List<MediaBrowserCompat.MediaItem>[] children = new List[1];
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children[0] = items;
            }
        });
        idle();
        return children[0];
    }

    /** Whether an analytics event was logged that holds all the parts. */
    static boolean logged(String... parts) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> Arrays.stream(parts).allMatch(log.msg::contains));
    }

    Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }
}
