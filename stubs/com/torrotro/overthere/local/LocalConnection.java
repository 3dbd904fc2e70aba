// Stand-in for the file-access library's local connection (the maker's own library, not fetched).
package com.torrotro.overthere.local;

public class LocalConnection {
    private static final LocalConnection LOCAL_CONNECTION = new LocalConnection();

    private LocalConnection() {
    }

    public static LocalConnection getLocalConnection() {
        return LOCAL_CONNECTION;
    }
}
