// Part of the Firebase Realtime Database stand-in, shared by DatabaseClient and DatabaseServer:
// the tree's plain values (String, Long, Double, Boolean, and HashMaps of them; a missing or empty
// node is null), their JSON form, paths, and Firebase's ordering and queries. No Android classes
// here: the server also runs in a plain JVM.
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Nodes {
    private Nodes() {
    }

    static List<String> split(String path_) {
        List<String> parts = new ArrayList<>();
        for (String part : path_.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    static String join(List<String> parts_) {
        return String.join("/", parts_);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node_) {
        return node_ instanceof Map ? (Map<String, Object>) node_ : Collections.<String, Object>emptyMap();
    }

    // JSON as parsed by org.json to a plain value: whole numbers become Long, others Double, and
    // {".sv":"timestamp"} (ServerValue.TIMESTAMP) the time now in ms.
    static Object fromJson(Object json_) {
        if (json_ instanceof JSONObject) {
            JSONObject o = (JSONObject) json_;
            if (o.length() == 1 && "timestamp".equals(o.opt(".sv"))) return System.currentTimeMillis();
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = fromJson(o.opt(k));
                if (v != null) map.put(k, v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json_ instanceof Number) {
            double d = ((Number) json_).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9e15) return ((Number) json_).longValue();
            return d;
        }
        return json_ == JSONObject.NULL ? null : json_;
    }

    static Object toJson(Object plain_) {
        return plain_ instanceof Map ? new JSONObject((Map<?, ?>) plain_) : plain_;
    }

    // The value a child is ordered by: its child at orderBy_ (null orders by key alone).
    static Object sortValue(Object child_, String orderBy_) {
        if (orderBy_ == null) return null;
        Object v = child_;
        for (String part : split(orderBy_)) v = children(v).get(part);
        return v;
    }

    static List<String> sortedKeys(Map<String, Object> children_, String orderBy_) {
        List<String> keys = new ArrayList<>(children_.keySet());
        keys.sort((a, b) -> {
            int c = compareValues(sortValue(children_.get(a), orderBy_), sortValue(children_.get(b), orderBy_));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    // Firebase's order of values: null, false, true, numbers, strings, objects.
    static int compareValues(Object a_, Object b_) {
        int c = Integer.compare(rank(a_), rank(b_));
        if (c != 0) return c;
        if (a_ instanceof Number) return Double.compare(((Number) a_).doubleValue(), ((Number) b_).doubleValue());
        if (a_ instanceof String) return ((String) a_).compareTo((String) b_);
        return 0;
    }

    private static int rank(Object v_) {
        if (v_ == null) return 0;
        if (v_ instanceof Boolean) return (Boolean) v_ ? 2 : 1;
        if (v_ instanceof Number) return 3;
        if (v_ instanceof String) return 4;
        return 5;
    }

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static int compareKeys(String a_, String b_) {
        Long x = intKey(a_), y = intKey(b_);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a_.compareTo(b_);
    }

    private static Long intKey(String k_) {
        if (!k_.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(k_);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    // A query's result at node_: the children whose sort value lies from startAt_ to endAt_ (null:
    // open), the last limit_ of them if limit_ > 0; null when none is left.
    static Object query(Object node_, String orderBy_, Object startAt_, Object endAt_, int limit_) {
        if (orderBy_ == null && startAt_ == null && endAt_ == null && limit_ == 0) return node_;
        Map<String, Object> children = children(node_);
        List<String> keys = new ArrayList<>();
        for (String k : sortedKeys(children, orderBy_)) {
            Object v = sortValue(children.get(k), orderBy_);
            if ((startAt_ == null || compareValues(v, startAt_) >= 0) && (endAt_ == null || compareValues(v, endAt_) <= 0)) {
                keys.add(k);
            }
        }
        if (limit_ > 0 && keys.size() > limit_) keys = keys.subList(keys.size() - limit_, keys.size());
        Map<String, Object> result = new HashMap<>();
        for (String k : keys) result.put(k, children.get(k));
        return result.isEmpty() ? null : result;
    }
}
