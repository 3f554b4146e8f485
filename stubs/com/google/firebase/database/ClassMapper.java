// Part of the Firebase Realtime Database stand-in: maps the app's values to the plain values the
// tree holds (see Nodes) and back, as Firebase does. Written: public fields and public getters
// (getX/isX) of objects, nested; maps and lists as they are; @Exclude'd members and nulls left
// out. Read: an instance made by its no-arg constructor, its public fields filled from the
// children of the same name; unknown children are skipped.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ClassMapper {
    private static final String TAG = "ClassMapper";

    private ClassMapper() {
    }

    static Object toPlain(Object o_) {
        if (o_ == null || o_ instanceof String || o_ instanceof Boolean) return o_;
        if (o_ instanceof Double || o_ instanceof Float) return ((Number) o_).doubleValue();
        if (o_ instanceof Number) return ((Number) o_).longValue();
        Map<String, Object> map = new HashMap<>();
        if (o_ instanceof Map) {
            // Any key is written as its string here, whereas Firebase throws for maps whose keys
            // are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o_).entrySet()) put(map, String.valueOf(e.getKey()), e.getValue());
        } else if (o_ instanceof List) {
            List<?> list = (List<?>) o_;
            for (int i = 0; i < list.size(); i++) put(map, "" + i, list.get(i));
        } else {
            try {
                for (Field f : o_.getClass().getFields()) {
                    if (!isProperty(f)) continue;
                    f.setAccessible(true);
                    put(map, f.getName(), f.get(o_));
                }
                for (Method m : o_.getClass().getMethods()) {
                    String name = getterName(m);
                    if (name == null) continue;
                    m.setAccessible(true);
                    put(map, name, m.invoke(o_));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + o_.getClass().getName(), e);
            }
        }
        // An object with no written properties becomes null and is left out, whereas Firebase
        // throws for a class with no properties to serialize.
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map_, String key_, Object value_) {
        Object plain = toPlain(value_);
        if (plain != null) map_.put(key_, plain);
    }

    private static boolean isProperty(Field f_) {
        int mod = f_.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f_.isAnnotationPresent(Exclude.class);
    }

    // "x" for a public getX() or boolean isX(), else null.
    private static String getterName(Method m_) {
        if (Modifier.isStatic(m_.getModifiers()) || m_.getParameterCount() != 0 || m_.getDeclaringClass() == Object.class
                || m_.isAnnotationPresent(Exclude.class)) return null;
        String n = m_.getName();
        String name = null;
        if (n.startsWith("get") && n.length() > 3 && m_.getReturnType() != void.class) name = n.substring(3);
        else if (n.startsWith("is") && n.length() > 2 && m_.getReturnType() == boolean.class) name = n.substring(2);
        return name == null ? null : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // What DataSnapshot.getValue() gives: HashMaps, or ArrayLists where the keys are 0..n-1.
    static Object toUser(Object plain_) {
        if (!(plain_ instanceof Map)) return plain_;
        Map<String, Object> children = Nodes.children(plain_);
        boolean isList = true;
        // Only keys that are exactly 0..n-1 give a list here; Firebase also makes a list of
        // integer keys that fill more than half of 0..max, with nulls in the gaps.
        for (int i = 0; i < children.size() && isList; i++) isList = children.containsKey("" + i);
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < children.size(); i++) list.add(toUser(children.get("" + i)));
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) map.put(e.getKey(), toUser(e.getValue()));
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object plain_, Class<T> class_) {
        return (T) convert(plain_, class_);
    }

    private static Object convert(Object v_, Class<?> type_) {
        if (v_ == null) return null;
        if (type_ == Object.class || Map.class.isAssignableFrom(type_) || List.class.isAssignableFrom(type_)) return toUser(v_);
        if (type_ == String.class) {
            if (v_ instanceof String) return v_;
        } else if (type_ == boolean.class || type_ == Boolean.class) {
            if (v_ instanceof Boolean) return v_;
        } else if (type_ == int.class || type_ == Integer.class) {
            if (v_ instanceof Number) return ((Number) v_).intValue();
        } else if (type_ == long.class || type_ == Long.class) {
            if (v_ instanceof Number) return ((Number) v_).longValue();
        } else if (type_ == double.class || type_ == Double.class) {
            if (v_ instanceof Number) return ((Number) v_).doubleValue();
        } else if (type_ == float.class || type_ == Float.class) {
            if (v_ instanceof Number) return ((Number) v_).floatValue();
        } else if (v_ instanceof Map) {
            return toObject(Nodes.children(v_), type_);
        }
        throw new RuntimeException("Failed to convert a value of type " + v_.getClass().getName() + " to " + type_.getName());
    }

    private static Object toObject(Map<String, Object> children_, Class<?> class_) {
        try {
            Constructor<?> constructor = class_.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object o = constructor.newInstance();
            for (Map.Entry<String, Object> e : children_.entrySet()) {
                // Only public fields are filled here; Firebase also calls public setters.
                Field f = field(class_, e.getKey());
                if (f == null) {
                    Log.d(TAG, "No field for " + e.getKey() + " on " + class_.getName());
                    continue;
                }
                f.setAccessible(true);
                f.set(o, convert(e.getValue(), f.getType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not make a " + class_.getName(), e);
        }
    }

    private static Field field(Class<?> class_, String name_) {
        try {
            Field f = class_.getField(name_);
            return isProperty(f) ? f : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
