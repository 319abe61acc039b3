package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.media.LoadedChildren;

import com.quarotor.branded.service.AndroidAutoService;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: the app's preferences and store, the main looper, the analytics log and a local server. */
public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The same file name the app's helpers use.
        return app().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
    }

    /** Stores one object as the app does, in a Realm transaction. */
    public static <T extends RealmObject> T store(Class<T> clazz, Consumer<T> fill) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // createObject must run inside the open transaction.
        T object = realm.createObject(clazz);
        fill.accept(object);
        realm.commitTransaction();
        realm.close();
        return object;
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    public static boolean idleUntil(BooleanSupplier done) {
        // 500 rounds of 10 ms sleep come to about five seconds, plus idle time.
        return idleUntil(done, 500);
    }

    /** Runs the main looper for a third of a second, for what should not happen. */
    public static void settle() {
        // 30 rounds of 10 ms come to about 0.3 s. done never holds, so all rounds run.
        idleUntil(() -> false, 30);
    }

    private static boolean idleUntil(BooleanSupplier done, int rounds) {
        // done is checked before each round, so if it already holds, nothing runs.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping.
                Thread.currentThread().interrupt();
            }
        }
        // A final check reports the state after the last round.
        return done.getAsBoolean();
    }

    /** The analytics log line of the last event with this name, or null. */
    public static String event(String name) {
        String found = null;
        // The last match wins. The trailing space stops "play" from matching "play_start".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.type == Log.INFO && item.msg.startsWith("event " + name + " ")) {
                found = item.msg;
            }
        }
        return found;
    }

    public static List<ShadowLog.LogItem> analyticsLog() {
        return ShadowLog.getLogsForTag("FA");
    }

    /** Each item as "mediaId title", with "/" after a browsable one. */
    public static List<String> children(AndroidAutoService service, String parentId) {
        LoadedChildren result = new LoadedChildren();
        service.onLoadChildren(parentId, result);
        List<String> items = new ArrayList<>();
        // Needs onLoadChildren to send its result before returning; otherwise items is null.
        for (MediaBrowserCompat.MediaItem item : result.items) {
            items.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isBrowsable() ? "/" : ""));
        }
        return items;
    }

    /** The services started since the last call, each as "Class action". */
    public static List<String> started() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // getNextStartedService drains the queue, so each start is reported once.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // ".service.PodcastService" becomes "PodcastService".
            started.add(intent.getComponent().getShortClassName().replace(".service.", "") + " " + intent.getAction());
        }
        return started;
    }

    /**
     * The session's callback, as the host's controller reaches it. Robolectric's MediaController
     * does not pass transport controls or media buttons on to the session, so the test calls it.
     */
    public static MediaSessionCompat.Callback session(AndroidAutoService service) throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it in AndroidAutoService breaks this only
        // at run time.
        Field callback = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        callback.setAccessible(true);
        return (MediaSessionCompat.Callback) callback.get(service);
    }

    /** An HTTP server on 127.0.0.1 that answers {} and keeps each request as "METHOD uri body". */
    public static final class Server implements AutoCloseable {
        /**
         * The handler runs on server threads while the test reads this list.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 picks a free port, which url() reports. Backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The whole body is read before answering.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
                // The length matches the bytes written exactly.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            // Stops without waiting for open exchanges.
            server.stop(0);
        }
    }
}
