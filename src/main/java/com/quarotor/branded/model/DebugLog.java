/*
 * Writes debug-level messages to the Android log under the tag DebugLog.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void log(Context context, String message) {
        Log.d(TAG, message);
    }
}
