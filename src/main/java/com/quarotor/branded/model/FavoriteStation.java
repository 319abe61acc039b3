/*
 * Realm model for one favourite, stored only as the mountId that StationManager looks up among the
 * stored Station rows.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class FavoriteStation extends RealmObject {

    private String mountId;

    public String getMountId() {
        return mountId;
    }

    public void setMountId(String mountId) {
        this.mountId = mountId;
    }
}
