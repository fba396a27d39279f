/*
 * Base for ideas stored on this device for the signed-in account. Author name and id come from
 * Account rather than from stored fields. The text, position and time live in public fields that
 * subclasses fill when parsing and read when writing JSON. Subclasses supply privacy, chapter id,
 * idea type and serialization.
 */
package com.torbedor.iReader.idea.bean;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import java.io.Serializable;

public abstract class LocalIdeaBean extends IdeaBase implements UiTypeProvider, JsonBean, Serializable {

    /**
     * Fixed so that serialized instances stay readable while the class keeps a compatible shape.
     */
    private static final long serialVersionUID = -9112877215493961620L;

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    /**
     * The idea time is the value stored in style.
     */
    @Override
    public long getIdeaTime() {
        return style;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either falls back to the account user name.
     */
    @Override
    public String getNickName() {
        return TextUtils.isEmpty(Account.getInstance().getNickName()) ? Account.getInstance().getUserName() : Account.getInstance().getNickName();
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getUserId() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getUserIcon() {
        return null;
    }

    @Override
    public String getUserAvatarUrl() {
        return null;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    /**
     * Local ideas are always the current user's own.
     */
    @Override
    public boolean isOrthersIdea() {
        return false;
    }

    /**
     * 摘要
     */
    public String summary;
    /**
     * 笔记
     */
    public String remark;
    /**
     * Display form of remark; callers must keep it in step with remark, since no setter here
     * derives it.
     */
    public Spanned remarkFormat;
    public String remarkSimpleFormat;
    /**
     * 时间
     */
    public long style;
    /**
     * 标识
     */
    public String unique;
    /**
     * 起始位置
     */
    public String positionS;
    /**
     * 结束位置
     */
    public String positionE;

    public int floor;
    public long id;
    public long bookId;
    public String chapterName;

    /**
     * Expand or collapse state of the remark and summary text in the list.
     */
    public boolean mIsRemarkSpread = false;
    public boolean mIsSummarySpread = false;

    @Override
    public abstract boolean isPrivate();

    public abstract int getChapterId();


}
