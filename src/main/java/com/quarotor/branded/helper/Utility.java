package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

public class Utility {

    /**
     * The first n characters of s; null stays null.
     */
    public static String truncate(String s, int n) {
        // truncate("Radio", 3) gives "Rad". When n is at least the length, s itself is returned. A
        // negative n throws.
        return s == null || s.length() <= n ? s : s.substring(0, n);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * The site's base URL: the "BaseUrl" setting when one is stored, else R.string.base_url.
     */
    public static String buildBaseUrl(Context context) {
        // Uses the same preference file as StationManager and ConsentHelper.
        return context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE)
                .getString("BaseUrl", context.getString(R.string.base_url));
    }

    public static boolean isRadiopup() {
        // Reads a build resource and needs the application to be created already.
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }
}
