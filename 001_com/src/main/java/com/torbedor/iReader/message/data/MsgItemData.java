/*
 * Plain holder for one message-centre entry: fields are set and read through accessors,
 * kind-specific extras sit in a nested MsgExt, and getStyleName exposes the same style field as
 * getStyle. Besides the raw title and content it caches display-ready CharSequences, which a
 * caller has to fill in with setTitleFormat and setContentFormat.
 */
package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One message (or message group) of the message centre; its style picks the view that shows it.
 * The formatted title and content (with emoticons) are kept for display only.
 */
public class MsgItemData extends BaseHolderBean {

    /**
     * The extra fields of a message, by kind: the book, the people involved, the picture.
     */
    public static class MsgExt implements Serializable {
        /**
         * Every field is left null or false until set; nothing here assigns a default.
         */
        public String bookName;
        public String bookId;
        /**
         * avatarList and avatar are separate fields; nothing here keeps them in step.
         */
        public ArrayList<String> avatarList;
        public String avatar;
        public String picUrl;
        public String suffix;
        public String prefix;
        public String source;
        public String nick;
        public String authorName;
        public String bannerUrl;
        public boolean isAuthor;
    }

    private String id;
    private String title;
    private String content;
    private String icon;
    private String url;
    private String source;
    /**
     * isRead is an int, not a boolean; its values are set only from outside this class.
     */
    private int isRead;
    private String publishTime;
    private String type;
    private String style;
    private MsgExt ext;
    /**
     * selected is plain state with no link to the other fields; it starts false.
     */
    private boolean selected;
    /**
     * transient keeps both formatted values out of Java serialization, so after a restore they are
     * null and must be built again from title and content.
     */
    private transient CharSequence titleFormat;
    private transient CharSequence contentFormat;

    /**
     * Returns the same field as getStyle, so a later setStyle changes what this reports.
     */
    @Override
    public String getStyleName() {
        return style;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public MsgExt getExt() {
        return ext;
    }

    public void setExt(MsgExt ext) {
        this.ext = ext;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Stays null until setTitleFormat is called, even when title is set; the two are not derived
     * from each other here.
     */
    public CharSequence getTitleFormat() {
        return titleFormat;
    }

    public void setTitleFormat(CharSequence titleFormat) {
        this.titleFormat = titleFormat;
    }

    public CharSequence getContentFormat() {
        return contentFormat;
    }

    public void setContentFormat(CharSequence contentFormat) {
        this.contentFormat = contentFormat;
    }
}
