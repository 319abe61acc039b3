/*
 * Realm model for one location reading: latitude, longitude and accuracy, each a double that is
 * 0.0 until set.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class UserLocation extends RealmObject {

    private double lat;
    private double lon;
    private double accuracy;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
