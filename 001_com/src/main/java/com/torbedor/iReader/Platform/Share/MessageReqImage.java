/*
 * A share that carries an image string, classed as local or remote by its prefix and by the file
 * system. The link, book and note requests reuse it, and OtherShare and BaseShare read mImageURL
 * and mLinkURL from it.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.iReader.tools.FILE;

/**
 * A share with an image: mImageURL is either a local file or a remote address; mLinkURL is where
 * the share leads.
 */
public class MessageReqImage extends MessageReq {

    public String mImageURL;
    public String mLinkURL;

    public MessageReqImage() {
    }

    public MessageReqImage(String title, String summary, String content, String pos, String msgType, String imageUrl) {
        super(title, summary, content, pos, msgType);
        mImageURL = imageUrl;
    }

    public MessageReqImage(String title, String summary, String content, String pos, String msgType, String imageUrl,
            String linkUrl) {
        // Chains to the image constructor, so every field except the link is set there.
        this(title, summary, content, pos, msgType, imageUrl);
        mLinkURL = linkUrl;
    }

    /**
     * The image is a file on this device (not an address).
     */
    public boolean isLocal() {
        // A value not starting with "http" counts only if the file exists now; a value starting
        // with "https" is never local.
        return mImageURL != null && !mImageURL.startsWith("http") && FILE.isExist(mImageURL);
    }

    public boolean hasImage() {
        // Checks only for a non-empty value, so a missing local file still counts as an image even
        // though isLocal and isNet are both false.
        return mImageURL != null && mImageURL.length() > 0;
    }

    /**
     * The image is an address on the net.
     */
    public boolean isNet() {
        // A prefix test only, so values starting with "https" match too.
        return mImageURL != null && mImageURL.startsWith("http");
    }

    /**
     * The image as a bitmap when it is on this device, else null.
     */
    public Bitmap getImage() {
        // Decodes the whole file on every call; BitmapFactory.decodeFile returns null when the
        // file cannot be decoded.
        return isLocal() ? BitmapFactory.decodeFile(mImageURL) : null;
    }
}
