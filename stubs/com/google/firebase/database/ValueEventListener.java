// Stand-in for Firebase's ValueEventListener: gets the whole value at a location or query, at
// once and after each change, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot_);

    void onCancelled(DatabaseError error_);
}
