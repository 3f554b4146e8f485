// Stand-in for Firebase's ServerValue: TIMESTAMP is a placeholder that DatabaseServer replaces
// with its own time in milliseconds when it stores the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
