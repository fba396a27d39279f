/*
 * Serializable plain record of share fields, such as title, summary, link and picture URL, with no
 * behavior.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class ShareData implements Serializable
{
    public String pos;
    public String shareType;
    public String title;
    public String type;
    public String summary;
    public String url;
    public String picUrl;
}
