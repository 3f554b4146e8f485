// Stand-in for Firebase's DatabaseError: what a listener gets in onCancelled when the database
// server can't be reached or the connection to it is lost.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message_) {
        message = message_;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
