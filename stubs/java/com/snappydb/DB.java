// Stand-in for SnappyDB's com.snappydb.DB (the members the app calls): a key-value store.
package com.snappydb;

public interface DB {
    void put(String key, Object value) throws SnappydbException;

    <T> T get(String key, Class<T> className) throws SnappydbException;

    void del(String key) throws SnappydbException;

    boolean exists(String key) throws SnappydbException;

    void destroy() throws SnappydbException;
}
