// Part of the Firebase Realtime Database stand-in: this app's one connection to DatabaseServer
// (host and port from the system properties melrario.firebase.host and melrario.firebase.port),
// made at first use. Writes and listens go out in order on one sender thread; values come back on
// a reader thread and reach the listeners on the main thread, as with Firebase. If the server
// can't be reached, writes are dropped and listeners get onCancelled.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DatabaseClient {
    private static final String TAG = "DatabaseClient";

    // A listener attached to a query.
    private static class Registration {
        final int id;
        final Query query;
        final Object listener;
        final boolean single;
        Socket socket; // the connection its listen went out on (sender thread)
        Object last; // the value last given to a child listener (main thread)

        Registration(int id_, Query query_, Object listener_, boolean single_) {
            id = id_;
            query = query_;
            listener = listener_;
            single = single_;
        }
    }

    private final ExecutorService sender = Executors.newSingleThreadExecutor(r_ -> daemon(r_, TAG + "-sender"));
    private final Map<Integer, Registration> registrations = new HashMap<>();
    private int nextID = 1;
    // Used on the sender thread only.
    private Socket socket;
    private Writer out;

    void set(String path_, Object plain_) {
        Map<String, Object> msg = message("set", path_, 0);
        msg.put("value", Nodes.toJson(plain_));
        sender.execute(() -> {
            if (send(msg) == null) Log.d(TAG, "No database server: write at /" + path_ + " dropped");
        });
    }

    void listen(Query query_, Object listener_, boolean single_) {
        Registration r;
        synchronized (this) {
            r = new Registration(nextID++, query_, listener_, single_);
            registrations.put(r.id, r);
        }
        Map<String, Object> msg = message("listen", query_.path, r.id);
        msg.put("orderBy", query_.orderBy);
        msg.put("startAt", query_.startAt);
        msg.put("endAt", query_.endAt);
        msg.put("limit", query_.limit);
        sender.execute(() -> {
            synchronized (this) {
                if (!registrations.containsKey(r.id)) return; // removed before it went out
            }
            r.socket = send(msg);
            if (r.socket == null) cancel(r, "Could not reach the database server at " + DatabaseServer.host() + ":" + DatabaseServer.port());
        });
    }

    void unlisten(Query query_, Object listener_) {
        List<Registration> gone = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener_ && r.query.spec().equals(query_.spec())) {
                    it.remove();
                    gone.add(r);
                }
            }
        }
        for (Registration r : gone) sendUnlisten(r);
    }

    private void sendUnlisten(Registration r_) {
        sender.execute(() -> {
            if (r_.socket != null && r_.socket == socket) send(message("unlisten", r_.query.path, r_.id));
        });
    }

    private static Map<String, Object> message(String op_, String path_, int id_) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("op", op_);
        msg.put("path", path_);
        msg.put("id", id_);
        return msg;
    }

    // Sender thread: connects at first use, then writes one line. Returns the connection used, or
    // null when the server can't be reached.
    private Socket send(Map<String, Object> msg_) {
        try {
            if (socket == null) connect();
            out.write(new JSONObject(msg_) + "\n");
            out.flush();
            return socket;
        } catch (IOException e) {
            Log.d(TAG, "Database server: " + e);
            lost(socket);
            return null;
        }
    }

    private void connect() throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(DatabaseServer.host(), DatabaseServer.port()), 5000);
        out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        socket = s;
        Log.d(TAG, "Connected to the database server at " + DatabaseServer.host() + ":" + DatabaseServer.port());
        daemon(() -> read(s), TAG + "-reader").start();
    }

    // Reader thread: each line is {"id":n,"value":v}, the value of listen n.
    private void read(Socket s_) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s_.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                JSONObject msg = new JSONObject(line);
                int id = msg.getInt("id");
                Object value = Nodes.fromJson(msg.opt("value"));
                onMain(() -> deliver(id, value));
            }
        } catch (IOException | JSONException e) {
            Log.d(TAG, "Database server: " + e);
        }
        sender.execute(() -> lost(s_));
    }

    // Sender thread: the connection s_ is gone; its listeners are cancelled, and the next use
    // connects again.
    private void lost(Socket s_) {
        if (s_ == null || s_ != socket) return;
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
        socket = null;
        out = null;
        List<Registration> gone = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations.values()) if (r.socket == s_) gone.add(r);
        }
        for (Registration r : gone) cancel(r, "Disconnected from the database server");
    }

    private void cancel(Registration r_, String message_) {
        synchronized (this) {
            if (registrations.remove(r_.id) == null) return;
        }
        DatabaseError error = new DatabaseError(message_);
        onMain(() -> {
            if (r_.listener instanceof ValueEventListener) ((ValueEventListener) r_.listener).onCancelled(error);
            else ((ChildEventListener) r_.listener).onCancelled(error);
        });
    }

    // Main thread.
    private void deliver(int id_, Object value_) {
        Registration r;
        synchronized (this) {
            r = registrations.get(id_);
            if (r == null) return;
            if (r.single) registrations.remove(id_);
        }
        if (r.single) sendUnlisten(r);
        if (r.listener instanceof ValueEventListener) {
            ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(r.query.key(), value_, r.query.orderBy));
        } else {
            childEvents(r, value_);
        }
    }

    // Compares the query's new result with the last one: removed, added, moved, then changed
    // children, as Firebase orders them.
    private void childEvents(Registration r_, Object value_) {
        ChildEventListener l = (ChildEventListener) r_.listener;
        String orderBy = r_.query.orderBy;
        Map<String, Object> before = Nodes.children(r_.last), after = Nodes.children(value_);
        r_.last = value_;
        List<String> oldKeys = Nodes.sortedKeys(before, orderBy), newKeys = Nodes.sortedKeys(after, orderBy);
        for (String k : oldKeys) {
            if (!after.containsKey(k)) l.onChildRemoved(new DataSnapshot(k, before.get(k), null));
        }
        for (String k : newKeys) {
            if (!before.containsKey(k)) l.onChildAdded(new DataSnapshot(k, after.get(k), null), previous(newKeys, k));
        }
        List<String> changed = new ArrayList<>();
        for (String k : newKeys) {
            if (before.containsKey(k) && !before.get(k).equals(after.get(k))) changed.add(k);
        }
        for (String k : changed) {
            boolean sortValueChanged = Nodes.compareValues(Nodes.sortValue(before.get(k), orderBy), Nodes.sortValue(after.get(k), orderBy)) != 0;
            if (sortValueChanged && !Objects.equals(previous(oldKeys, k), previous(newKeys, k))) {
                l.onChildMoved(new DataSnapshot(k, after.get(k), null), previous(newKeys, k));
            }
        }
        for (String k : changed) l.onChildChanged(new DataSnapshot(k, after.get(k), null), previous(newKeys, k));
    }

    private static String previous(List<String> keys_, String key_) {
        int i = keys_.indexOf(key_);
        return i > 0 ? keys_.get(i - 1) : null;
    }

    private static void onMain(Runnable r_) {
        new Handler(Looper.getMainLooper()).post(r_);
    }

    private static Thread daemon(Runnable r_, String name_) {
        Thread t = new Thread(r_, name_);
        t.setDaemon(true);
        return t;
    }
}
