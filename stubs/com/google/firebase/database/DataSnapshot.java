// Stand-in for Firebase's DataSnapshot: a value read from the database, with its key. Children
// come in the query's order (by the ordering child, then key), nested ones by key.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // plain, see Nodes
    private final String orderBy;

    DataSnapshot(String key_, Object value_, String orderBy_) {
        key = key_;
        value = value_;
        orderBy = orderBy_;
    }

    public String getKey() {
        return key;
    }

    // HashMap for objects, ArrayList for keys 0..n-1, Long, Double, String, Boolean or null.
    public Object getValue() {
        return ClassMapper.toUser(value);
    }

    public <T> T getValue(Class<T> class_) {
        return ClassMapper.toClass(value, class_);
    }

    public long getChildrenCount() {
        return Nodes.children(value).size();
    }

    public DataSnapshot child(String path_) {
        Object v = value;
        String k = key;
        for (String part : Nodes.split(path_)) {
            v = Nodes.children(v).get(part);
            k = part;
        }
        return new DataSnapshot(k, v, null);
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = Nodes.children(value);
        List<DataSnapshot> list = new ArrayList<>();
        for (String k : Nodes.sortedKeys(children, orderBy)) {
            list.add(new DataSnapshot(k, children.get(k), null));
        }
        return list;
    }
}
