/*
 * Keeps the process-wide player state in one Application object. onCreate stores the instance in a
 * static field, which other components read through getContext, and it initialises Realm before
 * any getDefaultInstance call. The fields are plain, unsynchronised values that the players set
 * and read back: the current player, the stream and podcast playing flags, the selected podcast's
 * URL and the shared media session. The selected podcast is stored only as its URL and is looked
 * up in Realm on each getSelectedPodcast call.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The application: holds the media session shared by the services and the player state that
 * AndroidAutoService and the receivers read.
 */
public class BrandedApplication extends Application {
    public enum PlayerType {
        LISTENLIVE, PODCASTS
    }

    /**
     * Set in onCreate, so getContext returns null until the system has created the application.
     */
    private static BrandedApplication instance;

    /**
     * Null until a caller passes a session to setmSession; the application never creates one
     * itself.
     */
    private MediaSessionCompat mSession;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    /**
     * playing is for the live stream and podcastPlaying is for podcasts; nothing here keeps them
     * exclusive, so both can be true at once.
     */
    private boolean playing;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run before any Realm.getDefaultInstance call, such as the one in
        // getSelectedPodcast.
        Realm.init(this);
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * Queries Realm again on each call, so a URL with no matching row gives null, and with
     * duplicate URLs the first stored row is returned.
     */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
