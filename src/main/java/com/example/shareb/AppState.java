/*
 * Holds the latest family state and the listeners told when it changes. refresh asks the server
 * through Api.get, whose callbacks run on the main thread, so the state and the listener list are
 * read and written there.
 */
package com.example.shareb;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 全局共享状态：最近一次完整的家庭数据（api/state.php），数据变化时通知各页面。
 */
public final class AppState {

    public interface Listener {
        void onStateChanged();
    }

    public static Models.StateData state = new Models.StateData();
    public static boolean loggedIn = false;
    private static final List<Listener> listeners = new ArrayList<>();

    private AppState() {}

    /**
     * Adding the same listener twice has no effect, so a fragment can register on every resume.
     */
    public static void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }

    public static void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Sends the held version unless forced. Only an answer with changed data replaces the state
     * and notifies the listeners.
     */
    public static void refresh(boolean force, @Nullable Api.Cb<Void> cb) {
        Map<String, String> q = new LinkedHashMap<>();
        if (!force) q.put("v", state.version);
        Api.get("api/state.php", q, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                Models.StateData s = Models.parseState(d);
                if (s.changed) {
                    state = s;
                    // Iterates over a copy so a listener may add or remove listeners while being
                    // notified.
                    for (Listener l : new ArrayList<>(listeners)) l.onStateChanged();
                }
                // cb succeeds whether or not the answer changed the state.
                if (cb != null) cb.ok(null);
            }
            @Override public void fail(String msg) { if (cb != null) cb.fail(msg); }
        });
    }

    public static void clear() { state = new Models.StateData(); }

    @Nullable
    public static Models.Member me() {
        // Linear scan; returns null when no member carries meId.
        for (Models.Member m : state.members) if (m.id == state.meId) return m;
        return null;
    }
}
