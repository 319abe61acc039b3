package com.quarotor.branded.model;

import java.util.Date;

/**
 * What the analytics and players read of a podcast episode.
 */
public interface GenericPodcast {
    /**
     * Podcast returns its stored date here, which may be null.
     */
    Date getDate();

    int getDuration();

    String getShow();

    String getTitle();
}
