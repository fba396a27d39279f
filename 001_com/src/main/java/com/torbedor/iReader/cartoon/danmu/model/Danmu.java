/*
 * Holds one bullet comment and builds what it shows on screen. getContent turns the HTML content
 * into a spannable through formatContent; for author and official types it then prepends a
 * coloured name prefix whose first character is covered by a round avatar span. getBackground
 * hands out a lazily built rounded background for author, official and own comments, and null for
 * every other type. DanmuRenderer reads both when measuring and drawing. Colours come from
 * resources in the constructor, and the built text is cached in formatContnt and finalText between
 * calls.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import by.CircleImageSpan;
import danmuutil.DanmuUtil;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CircleBitmapDrawable;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class Danmu extends DanmuBase {

    public Drawable background; // 背景
    private int mBackgroundColor;
    private int mAuthorColor;

    private SpannableStringBuilder formatContnt;
    private SpannableStringBuilder finalText;

    /**
     * Corner radius for the rounded background, converted from 33.3 dp through APP's context when
     * the class is loaded.
     */
    private static final int sRadius = Util.dipToPixel(APP.getAppContext(), 33.3F);
    private static final int sPhotoMarginRight = Util.dipToPixel(APP.getAppContext(), 5);
    private static final int DANMU_MAX_SIZE_EMOT = Util.dipToPixelRounded(APP.getAppContext(), 30);

    private CircleBitmapDrawable userDrawable;

    public Danmu() {
        mBackgroundColor = APP.getResources().getColor(R.color.danmu_bg_color);
        mAuthorColor = APP.getResources().getColor(R.color.danmu_author_color);
    }

    /**
     * The background is built once and reused while the type stays author, official or mine; any
     * other type clears it, so a later change back rebuilds it.
     */
    public Drawable getBackground() {
        // 如果是用户发的特殊弹幕
        if (type == Danmu.TYPE_AUTHOR || type == Danmu.TYPE_OFFICAL || type == Danmu.TYPE_MINE) {
            if (background == null) {
                background = Util.getShapeRoundBg(0, 0, sRadius, mBackgroundColor);
            }
        } else {
            // 如果不是用户特殊弹幕
            background = null;
        }
        return background;
    }

    public void formatContent() {
        formatContnt = (SpannableStringBuilder) ZyEditorHelper.fromHtml(content, 1, DANMU_MAX_SIZE_EMOT);
    }

    /**
     * Returns the cached spannable; for author and official types the prefix and avatar are added
     * only while finalText is empty, so repeated calls do not prefix twice.
     */
    public CharSequence getContent() {
        if (TextUtils.isEmpty(content)) {
            finalText = null;
        }
        if (formatContnt == null) {
            formatContent();
        }
        if (type == Danmu.TYPE_AUTHOR || type == Danmu.TYPE_OFFICAL) {
            if (TextUtils.isEmpty(finalText)) {
                userDrawable = new CircleBitmapDrawable();
                userDrawable.setPreviousBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.icon_user_photo));
                DanmuUtil.loadAvatar(userDrawable, avatar);
                finalText = formatContnt;
                // The leading colon is a placeholder that the avatar span below covers; e.g. an
                // author named Ann gives ":「作者」Ann：", nine characters, of which the first is drawn
                // as the photo.
                String user = ":" + (type == Danmu.TYPE_AUTHOR ? DanmuBase.AUTHOR : "") + userNick
                        + "\uff1a";
                finalText.insert(0, user);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mAuthorColor);
                // The author colour covers the whole prefix, and EXCLUSIVE_INCLUSIVE lets text
                // inserted right after it take the colour too.
                finalText.setSpan(foregroundColorSpan, 0, user.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                // 头像占用首字符的位置
                CircleImageSpan circleImageSpan = new CircleImageSpan(userDrawable, 0);
                // The margin is sPhotoMarginRight for official comments and zero for author ones.
                circleImageSpan.setMargin(0, type == Danmu.TYPE_AUTHOR ? 0 : sPhotoMarginRight);
                finalText.setSpan(circleImageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            // Normal and own comments show the formatted content as it is, without prefix or
            // avatar.
            if (finalText == null) {
                finalText = new SpannableStringBuilder();
            }
            finalText = formatContnt;
        }
        return finalText;
    }

    public int getType() {
        return type;
    }

    /**
     * True for the types whose text starts with an avatar; DanmuRenderer uses it to count padding
     * once and to drop the left text offset.
     */
    boolean isShowUserPhoto() {
        return type == Danmu.TYPE_AUTHOR || type == Danmu.TYPE_OFFICAL;
    }
}
