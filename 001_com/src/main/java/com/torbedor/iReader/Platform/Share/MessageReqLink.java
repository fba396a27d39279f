/*
 * A link share whose constructor takes the link before the image. It passes them to
 * MessageReqImage in that class's image-then-link order.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * A share of a web link, with an optional picture.
 */
public class MessageReqLink extends MessageReqImage {

    public MessageReqLink(String title, String summary, String content, String pos, String msgType, String linkUrl,
            String imageUrl) {
        super(title, summary, content, pos, msgType, imageUrl, linkUrl);
    }
}
