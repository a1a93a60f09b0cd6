/*
 * Realm model for a playlist: an id that each Podcast's playlistId matches, and a title shown as
 * its browse node.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A podcast playlist; its podcasts carry its playlistId. */
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
