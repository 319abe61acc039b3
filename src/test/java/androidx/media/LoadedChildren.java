package androidx.media;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/** Receives what MediaBrowserServiceCompat.onLoadChildren sends, as a connected browser would (Result's constructor is package-private). */
public class LoadedChildren extends MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> {

    /**
     * Null until a result is sent. It holds the sent list itself.
     */
    public List<MediaBrowserCompat.MediaItem> items;

    public LoadedChildren() {
        super("test");
    }

    @Override
    void onResultSent(List<MediaBrowserCompat.MediaItem> result) {
        items = result;
    }
}
