// Stand-in for Firebase's FirebaseDatabase: hands out references into the tree kept by
// DatabaseServer, reached through this app's one DatabaseClient.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    final DatabaseClient client = new DatabaseClient();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path_) {
        return new DatabaseReference(Nodes.join(Nodes.split(path_)));
    }
}
