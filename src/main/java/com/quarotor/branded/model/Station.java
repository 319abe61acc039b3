/*
 * Realm model for one station, the source of every Android Auto market, genre and station item.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Station extends RealmObject {

    /**
     * Used as the item title, with stationTagline as its subtitle.
     */
    private String stationName;
    private String stationTagline;
    /**
     * Grouping keys for the market and genre lists; a null value keeps the station out of that
     * list.
     */
    private String market;
    private String genre;
    /**
     * Matched against FavoriteStation.mountId to find favourites.
     */
    private String mountId;
    /**
     * Becomes the playable item's media id.
     */
    private String streamUrl;

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getStationTagline() {
        return stationTagline;
    }

    public void setStationTagline(String stationTagline) {
        this.stationTagline = stationTagline;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
