/*
 * Does the same job as the stream notification receiver, but for podcasts. It maps the
 * notification's Stop and Play broadcasts to PodcastService actions and records two analytics
 * events for each tap. It acts only while the application object holds a selected podcast;
 * otherwise the broadcast is dropped without starting anything or logging. The selected podcast is
 * read again from the application for every call rather than cached.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.witl.BROADCAST_PLAYER_STOP")) {
            // When getSelectedPodcast returns null the tap does nothing at all: no service start
            // and no analytics event.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent startIntent = new Intent(context, PodcastService.class);
                startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, startIntent);

                // Each tap logs a generic podcast event, with null as its third argument, and a
                // player event with the "lock screen" source. Play, with AUDIO_PLAYBACK, mirrors
                // this at the second branch.
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.witl.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent startIntent = new Intent(context, PodcastService.class);
                startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, startIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
