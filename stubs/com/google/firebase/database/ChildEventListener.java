// Stand-in for Firebase's ChildEventListener: gets the children of a location or query one by one,
// first each existing child as added, then each child added, changed, moved or removed, on the
// main thread. previousChildName_ is the key of the child before it in the ordering (null: first).
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot_, String previousChildName_);

    void onChildChanged(DataSnapshot snapshot_, String previousChildName_);

    void onChildRemoved(DataSnapshot snapshot_);

    void onChildMoved(DataSnapshot snapshot_, String previousChildName_);

    void onCancelled(DatabaseError error_);
}
