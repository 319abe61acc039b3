package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
        return app().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
    }

    /** Stores one object as the app does, in a Realm transaction. */
    public static <T extends RealmObject> T store(Class<T> clazz, Consumer<T> fill) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        T object = realm.createObject(clazz);
        fill.accept(object);
        realm.commitTransaction();
        realm.close();
        return object;
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    public static boolean idleUntil(BooleanSupplier done) {
        return idleUntil(done, 500);
    }

    /** Runs the main looper for a third of a second, for what should not happen. */
    public static void settle() {
        idleUntil(() -> false, 30);
    }

    private static boolean idleUntil(BooleanSupplier done, int rounds) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** The analytics log line of the last event with this name, or null. */
    public static String event(String name) {
        String found = null;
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

    /** An HTTP server on 127.0.0.1 that answers {} and keeps each request as "METHOD uri body". */
    public static final class Server implements AutoCloseable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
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
            server.stop(0);
        }
    }
}
