/*
 * Realm model for one podcast episode, implementing GenericPodcast for date, duration, show and
 * title.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

import java.util.Date;

public class Podcast extends RealmObject implements GenericPodcast {

    /**
     * Becomes the media id of the episode's Android Auto item.
     */
    private String podcastId;
    /**
     * getSelectedPodcast queries by this field name as a string, so renaming the field also means
     * changing that query.
     */
    private String podcastURL;
    /**
     * Links the episode to a PodcastPlaylist id; the Android Auto podcast list filters on it.
     */
    private String playlistId;
    private String title;
    /**
     * May be null or empty; getPodcastFormattedTitle then shows the title alone.
     */
    private String show;
    private Date date;
    private int duration;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
