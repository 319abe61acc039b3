/*
 * Realm model holding a single version string, null until set.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class ScavengerHuntSettings extends RealmObject {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
