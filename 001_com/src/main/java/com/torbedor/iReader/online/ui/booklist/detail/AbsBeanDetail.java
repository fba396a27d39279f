/*
 * Serializable base for book entries, holding id, name and author.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;

public class AbsBeanDetail implements Serializable {

    public String mBookId;

    public String mBookName;

    public String mAuthor;
}
