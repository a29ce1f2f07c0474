// Stand-in for SnappyDB's com.snappydb.SnappydbException (the served AAR needs an Android-only native library).
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
