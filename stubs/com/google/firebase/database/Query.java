// Stand-in for Firebase's Query: a location (path) with an optional ordering by a child, a range
// of that child's values and a limit. DatabaseServer evaluates it; its listeners see the result.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final String path; // "" for the root, else "a/b/c"
    final String orderBy; // null: by key
    final Object startAt, endAt; // null: open
    final int limit; // 0: no limit

    Query(String path_, String orderBy_, Object startAt_, Object endAt_, int limit_) {
        path = path_;
        orderBy = orderBy_;
        startAt = startAt_;
        endAt = endAt_;
        limit = limit_;
    }

    public Query orderByChild(String path_) {
        return new Query(path, path_, startAt, endAt, limit);
    }

    public Query equalTo(String value_) {
        return new Query(path, orderBy, value_, value_, limit);
    }

    public Query startAt(double value_) {
        return new Query(path, orderBy, value_, endAt, limit);
    }

    public Query endAt(double value_) {
        return new Query(path, orderBy, startAt, value_, limit);
    }

    public Query limitToLast(int limit_) {
        return new Query(path, orderBy, startAt, endAt, limit_);
    }

    public void addValueEventListener(ValueEventListener listener_) {
        client().listen(this, listener_, false);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener_) {
        client().listen(this, listener_, true);
    }

    public void addChildEventListener(ChildEventListener listener_) {
        client().listen(this, listener_, false);
    }

    // Detaches the listener from this location and query (the same query built again matches).
    public void removeEventListener(ValueEventListener listener_) {
        client().unlisten(this, listener_);
    }

    public void removeEventListener(ChildEventListener listener_) {
        client().unlisten(this, listener_);
    }

    // The last part of the path, null at the root.
    String key() {
        List<String> parts = Nodes.split(path);
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    String spec() {
        return path + "|" + orderBy + "|" + startAt + "|" + endAt + "|" + limit;
    }

    static DatabaseClient client() {
        return FirebaseDatabase.getInstance().client;
    }
}
