/*
 * Realm model for the site's descriptive values: call sign, genre, market, the two oracleCoreTag_
 * values and gaId, each a string with a plain getter and setter and null until set.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class SiteInfo extends RealmObject {

    private String callSign;
    /**
     * The Android Auto market and genre lists are built from Station rows, not from this class.
     */
    private String genre;
    private String market;
    private String oracleCoreTag_state;
    private String oracleCoreTag_sitetype;
    private String gaId;

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getOracleCoreTag_state() {
        return oracleCoreTag_state;
    }

    public void setOracleCoreTag_state(String oracleCoreTag_state) {
        this.oracleCoreTag_state = oracleCoreTag_state;
    }

    public String getOracleCoreTag_sitetype() {
        return oracleCoreTag_sitetype;
    }

    public void setOracleCoreTag_sitetype(String oracleCoreTag_sitetype) {
        this.oracleCoreTag_sitetype = oracleCoreTag_sitetype;
    }

    public String getGaId() {
        return gaId;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }
}
