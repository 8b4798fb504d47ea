// Stand-in for Firebase Remote Config (service not available here): values "published" in-process.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private final Map<String, String> published = new ConcurrentHashMap<>();

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static FirebaseRemoteConfig getInstance() {
        return FirebaseApp.getInstance().getService(FirebaseRemoteConfig.class);
    }

    /** Stand-in only: sets what the (missing) server publishes for key; null withdraws it. */
    public static void publish(String key, String value) {
        if (value == null) {
            getInstance().published.remove(key);
        } else {
            getInstance().published.put(key, value);
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** Replaces the defaults with an XML resource's defaultsMap / entry / key, value. */
    public synchronized void setDefaults(int xmlResId) {
        Map<String, String> read = new HashMap<>();
        XmlResourceParser parser =
                FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId);
        try {
            String key = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && "key".equals(parser.getName())) {
                    key = text.trim();
                } else if (event == XmlPullParser.END_TAG && "value".equals(parser.getName())) {
                    if (key != null) {
                        read.put(key, text);
                    }
                    key = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read remote config defaults " + xmlResId, e);
        } finally {
            parser.close();
        }
        defaults = read;
    }

    /** Takes what is published now; with no server to spare, the cache time is ignored. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(published);
        // Already complete; the real fetch finishes later and can fail, for instance when
        // throttled.
        return Tasks.forResult(null);
    }

    /** Makes the fetched values active; false if nothing was fetched since the last time. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active value, else the default, else 0 (also 0 when it is not a number). */
    public synchronized long getLong(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
