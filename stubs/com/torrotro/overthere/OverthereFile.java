// Stand-in for the file-access library's OverthereFile (the maker's own library, not fetched):
// only the members that the project calls.
package com.torrotro.overthere;

import java.io.InputStream;
import java.util.List;

public interface OverthereFile {

    String getName();

    boolean isDirectory();

    /**
     * The children of a directory, or null for anything else.
     */
    List<OverthereFile> listFiles();

    InputStream getInputStream();
}
