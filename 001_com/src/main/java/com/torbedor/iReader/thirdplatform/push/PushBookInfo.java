/*
 * Carries one pushed book between components as a Serializable value with public fields.
 * getSavePath derives the shelf path from fileName through PATH.getBookPath, so it depends on
 * fileName being set.
 */
package com.torbedor.iReader.thirdplatform.push;

import com.torbedor.iReader.app.PATH;

import java.io.Serializable;

/**
 * A book named in a push: its id and name, the update text (the latest chapter for updates), and
 * for books to download the address, file name and catalog.
 */
public class PushBookInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int bookId;
    public String name;
    public String updateInfo;
    public String url;
    public String fileName;
    public int resourceType;
    public String genreName;
    public int genreId;
    public int orderId;

    /**
     * Where the book is (or will be) saved on the shelf.
     */
    public String getSavePath() {
        return PATH.getBookPath(fileName);
    }
}
