package com.quarotor.branded.helper;

import android.content.Context;

import com.quarotor.branded.BrandedApplication;

/**
 * The user's consent choices, kept in the app's preferences. A choice never made counts as consent.
 */
public class ConsentHelper {

    public static boolean consentedAnalytics() {
        return consented("ConsentAnalytics");
    }

    public static boolean consentedPersonalization() {
        return consented("ConsentPersonalization");
    }

    private static boolean consented(String key) {
        // This is the same preference file StationManager and Utility use. A missing key reads as
        // true, so consent holds until the user declines.
        return BrandedApplication.getContext().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE)
                .getBoolean(key, true);
    }
}
