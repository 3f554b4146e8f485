// Stand-in for Firebase's DatabaseReference: a location in the tree kept by DatabaseServer, which
// can be written (setValue: an object, map, string, number or boolean; null deletes) and listened
// to as a Query.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path_) {
        super(path_, null, null, null, 0);
    }

    public DatabaseReference child(String path_) {
        return new DatabaseReference(Nodes.join(Nodes.split(path + "/" + path_)));
    }

    public void setValue(Object value_) {
        client().set(path, ClassMapper.toPlain(value_));
    }

    public void removeValue() {
        setValue(null);
    }

    public String getKey() {
        return key();
    }

    // URL-like: http://host:port/a/b
    @Override
    public String toString() {
        return "http://" + DatabaseServer.host() + ":" + DatabaseServer.port() + "/" + path;
    }
}
