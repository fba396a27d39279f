/*
 * A book share built on MessageReqImage that adds an id, name, author and an optional local file
 * path. Its constructor takes the link before the image and hands them on in the parent's
 * image-then-link order.
 */
package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

/**
 * A share of a book: its page (link), its cover (image) and, for a book on this device, its file.
 */
public class MessageReqBook extends MessageReqImage {

    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public String mFilePath;

    public MessageReqBook(String title, String summary, String content, String pos, String msgType, String linkUrl,
            String imageUrl, String filePath) {
        super(title, summary, content, pos, msgType, imageUrl, linkUrl);
        mFilePath = filePath;
    }

    public boolean hasFile() {
        // True only when the path is non-empty and its file exists at call time; a deleted file
        // gives false.
        return !StringUtil.isEmpty(mFilePath) && FILE.isExist(mFilePath);
    }
}
