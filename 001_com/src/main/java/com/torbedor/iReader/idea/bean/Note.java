/*
 * Parcelable model of one fetched note, with counters, author flag, text, timestamp string,
 * circle, user and a nested ExtendInfo. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. setContent also fills remarkFormat, which is not parcelled, so a note
 * rebuilt from a Parcel has remarkFormat null until setContent runs again.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class Note implements Parcelable, UiTypeProvider {
    private int id;
    private boolean liked;
    private int reply_num;
    private int like_num;
    /**
     * Stored as an int; isAuthor treats only 1 as true, so 2 or -1 count as false.
     */
    private int is_author;
    private String name;
    private String ts;
    private String content;
    private NoteCircle circle;
    private User user;
    private ExtendInfo ext;
    private String rel;
    /**
     * One of the NOTE_TYPE constants; a fresh note is NOTE_TYPE_NORMAL, 0.
     */
    private int type = NOTE_TYPE_NORMAL;
    public Spanned remarkFormat;

    public Note() {
    }

    protected Note(Parcel in) {
        id = in.readInt();
        // The boolean travels as one byte, and any nonzero byte reads as true.
        liked = in.readByte() != 0;
        reply_num = in.readInt();
        like_num = in.readInt();
        is_author = in.readInt();
        name = in.readString();
        ts = in.readString();
        content = in.readString();
        circle = in.readParcelable(NoteCircle.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        ext = in.readParcelable(ExtendInfo.class.getClassLoader());
        rel = in.readString();
        // Reading must stay in step with writeToParcel; a field added to only one side shifts
        // every later read.
        type = in.readInt();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // Written as 1 or 0 to match the byte read in the Parcel constructor.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(reply_num);
        dest.writeInt(like_num);
        dest.writeInt(is_author);
        dest.writeString(name);
        dest.writeString(ts);
        dest.writeString(content);
        dest.writeParcelable(circle, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(ext, flags);
        dest.writeString(rel);
        dest.writeInt(type);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getReplyNum() {
        return reply_num;
    }

    public void setReplyNum(int reply_num) {
        this.reply_num = reply_num;
    }

    public int getLikeNum() {
        return like_num;
    }

    public void setLikeNum(int like_num) {
        this.like_num = like_num;
    }

    public boolean isAuthor() {
        return is_author == 1;
    }

    /**
     * Takes the raw int; pass 1 to mark the author.
     */
    public void setAuthor(int isAuthor) {
        is_author = isAuthor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Keeps remarkFormat derived from content. An empty content clears it to null instead of
        // parsing HTML.
        remarkFormat = StringUtil.isEmpty(content)?null: ZyEditorHelper.fromHtml(content);
    }

    public NoteCircle getCircle() {
        return circle;
    }

    public void setCircle(NoteCircle circle) {
        this.circle = circle;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ExtendInfo getExt() {
        return ext;
    }

    public void setExt(ExtendInfo ext) {
        this.ext = ext;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public static final int NOTE_TYPE_FIRST = 1;
    public static final int NOTE_TYPE_NORMAL = 0;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getUIType() {
        // Fixed UI type code for notes, distinct from PercentIdeaBean's 3.
        return 5;
    }
}
