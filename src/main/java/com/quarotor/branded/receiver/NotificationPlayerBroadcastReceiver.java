/*
 * Turns the lock-screen notification's Stop and Play broadcasts into commands for StreamService
 * and logs each one as a player event from the "lock screen" source. The broadcast action names
 * are mapped to different service action strings, which the service reads to decide what to do.
 * Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.witl.BROADCAST_PLAYER_STOP")) {
            Intent startIntent = new Intent(context, StreamService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_STOP");
            // On API 26 and later this starts the service as a foreground service, so the service
            // must call startForeground promptly or the system stops it.
            ContextCompat.startForegroundService(context, startIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.witl.BROADCAST_PLAYER_PLAY")) {
            Intent startIntent = new Intent(context, StreamService.class);
            startIntent.setAction("com.quarotor.witl.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, startIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
