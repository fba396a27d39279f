/*
 * Shows a note written by another reader: avatar, nickname, VIP and level badges, time, author
 * mark, content, the quoted chapter and summary, and the like and reply counts. Clicks are routed
 * by source view: the row and the reply area open the note's link, the author block opens a
 * profile page, and the like area toggles the like. A like toggle updates the view at once with an
 * animation, posts to the server, then on the main-thread handler either commits the new state to
 * the note or restores the previous display. Responses are checked against the currently bound
 * note because the holder may have been rebound in the meantime.
 */
package app.note.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.rennelio.RenneLioPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WonderfulNoteHolder extends BaseNoteHolder<UiTypeProvider> implements View.OnClickListener {
    private AnimateCircleImageView avatar;
    private ImageView vip;
    private TextView name;
    private FixedImageView isAuthor;
    private TextView content;
    private TextView quotation;
    private TextView chapterName;
    private TextView replyCount;
    private TextView likeCount;
    private TextView likeCountPlus;
    private TextView date;
    private ImageView likeIcon;
    private TextView level;
    private View briefInfo;
    private View divider3;
    private View replyRoot;
    private View likeRoot;
    private View verticalDivider;

    private Note note;
    private BaseBook book;
    private int themeColor;
    /**
     * Count color for the unliked state, recorded by applyTheme and reused by animateLikeChange
     * and restoreLikeState.
     */
    private int likeTextColor;
    /**
     * Panel background color; getMaskColor derives a translucent version of it for the avatar and
     * badges.
     */
    private int maskColor;
    /**
     * Network callbacks are posted here so that view and note updates run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public WonderfulNoteHolder(Context context, View itemView) {
        super(context, itemView);
    }

    public WonderfulNoteHolder(Context context, RenneLioPanel noteManager) {
        this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));
        if(noteManager != null) {
            this.book = noteManager.getBook();
            this.themeColor = noteManager.getFontColor();
            this.maskColor = noteManager.getBgColor();
        }
    }

    @Override
    protected void initView(View itemView) {
        this.itemView.setOnClickListener(this);
        briefInfo = itemView.findViewById(R.id.brief_info);
        briefInfo.setOnClickListener(this);
        avatar = itemView.findViewById(R.id.avatar);
        // When built through the panel constructor, maskColor is still 0 at this point, so this
        // call passes 0.
        avatar.setMaskColor(getMaskColor());
        avatar.setDefBitmap(R.drawable.icon_photo_cover);
        name = itemView.findViewById(R.id.name);
        vip = itemView.findViewById(R.id.vip);
        level = itemView.findViewById(R.id.level);
        date = itemView.findViewById(R.id.date);
        isAuthor = itemView.findViewById(R.id.is_author);
        content = itemView.findViewById(R.id.content);
        chapterName = itemView.findViewById(R.id.chapter_name);
        quotation = itemView.findViewById(R.id.quotation);
        replyRoot = itemView.findViewById(R.id.reply_root);
        replyRoot.setOnClickListener(this);
        replyCount = itemView.findViewById(R.id.reply_count);
        likeRoot = itemView.findViewById(R.id.like_root);
        likeRoot.setOnClickListener(this);
        likeIcon = itemView.findViewById(R.id.like_icon);
        likeCount = itemView.findViewById(R.id.like_count);
        likeCountPlus = itemView.findViewById(R.id.like_count_plus);
        divider3 = itemView.findViewById(R.id.divider);
        verticalDivider = itemView.findViewById(R.id.vertical_divider);
    }

    @Override
    public void bind(UiTypeProvider item, int position) {
        super.bind(item, position);
        // The instanceof test also rejects null; items that are not Note leave the row unchanged.
        if(item != null && item instanceof Note) {
            this.note = (Note) item;
            // With no user the name is cleared and the badges are hidden, but the avatar is not
            // reloaded and keeps its current image.
            if(note.getUser() != null) {
                User user = note.getUser();
                loadAvatar(user, avatar);
                name.setText(user.getNick());
                if(user.isVip()) {
                    vip.setVisibility(View.VISIBLE);
                } else {
                    vip.setVisibility(View.GONE);
                }
                // A level of 0 or below hides the label; level 3, for example, shows "LV3".
                if(user.getLevel() > 0) {
                    level.setText("LV" + user.getLevel());
                    level.setVisibility(View.VISIBLE);
                } else {
                    level.setVisibility(View.GONE);
                }
            } else {
                name.setText(null);
                vip.setVisibility(View.GONE);
                level.setVisibility(View.GONE);
            }
            // INVISIBLE keeps the date's space in the layout, whereas GONE is used for the badges.
            if(!TextUtils.isEmpty(note.getTs())) {
                date.setText(note.getTs());
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.INVISIBLE);
            }
            if(note.isAuthor()) {
                isAuthor.setVisibility(View.VISIBLE);
            } else {
                isAuthor.setVisibility(View.INVISIBLE);
            }
            // The preformatted remarkFormat is preferred; the raw content is used only when it is
            // null.
            content.setText(note.remarkFormat == null ? note.getContent() : note.remarkFormat);
            // When the note has no quotation, the chapter and quotation views are left as they
            // were.
            if(note.getExt() != null && note.getExt().getNote() != null) {
                Quotation quotationBean = note.getExt().getNote();
                chapterName.setText(String.format(context.getResources().getString(R.string.book_brackets), quotationBean.getChapterName()));
                quotation.setText(quotationBean.getSummary());
            }
            // When a theme color is set, applyTheme below replaces this count color with the label
            // color.
            if(note.isLiked()) {
                likeIcon.setImageResource(R.drawable.up_press);
                likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            } else {
                likeIcon.setImageResource(R.drawable.unlike);
                likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            }
            // A count of zero or less hides the number; other counts go through Util.getFormatNum.
            if(note.getLikeNum() > 0) {
                likeCount.setText(Util.getFormatNum(note.getLikeNum()));
                likeCount.setVisibility(View.VISIBLE);
            } else {
                likeCount.setVisibility(View.GONE);
            }
            if(note.getReplyNum() > 0) {
                replyCount.setText(Util.getFormatNum(note.getReplyNum()));
                replyCount.setVisibility(View.VISIBLE);
            } else {
                replyCount.setVisibility(View.GONE);
            }
            // Besides coloring, applyTheme records likeTextColor, which the like animation and
            // restore use.
            applyTheme();
        }
    }

    /**
     * Clears the image, derives a cache key from the avatar URL, and shows the cached bitmap if it
     * is valid; otherwise it requests the image and shows the response only if the view's tag
     * still equals the response's cache key.
     */
    private void loadAvatar(User user, final AnimateCircleImageView view) {
        if (!TextUtils.isEmpty(user.getAvatarFrame())) {
            view.setFrame(user.getAvatarFrame());
        }
        // Clearing first stops a reused row from showing the previous user's avatar while the new
        // one loads.
        view.setImageBitmap(null, false);
        // picPath serves both as the cache key and as the view tag checked in onResponse.
        final String picPath = PluginRely.getDownloadFullIconPathHashCode(user.getAvatar());
        Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(picPath);
        // Tag the view so a late response for a recycled holder is ignored
        view.setTag(picPath);
        if (BitmapUtil.isInvalid(cache)) {
            VolleyLoader.getInstance().get(user.getAvatar(), picPath, new ImageListener(){

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof String)) {
                        return;
                    }

                    String url = (String) tag;
                    // If the holder was rebound to another user, the tag holds a different key and
                    // this response is dropped; network results pass true as the second argument,
                    // while cached ones pass false.
                    if (response.mCacheKey.equals(url) && !BitmapUtil.isInvalid(response.mBitmap)) {
                        view.setImageBitmap(response.mBitmap, true);
                    }
                }
            });
        } else {
            view.setImageBitmap(cache, false);
        }
    }

    // Mask color with its alpha scaled down to 30%
    private int getMaskColor() {
        // Example: maskColor 0xFFF5F5F5 gives alpha 0.3 × 255 = 76 (0x4C), so the result is
        // 0x4CF5F5F5; 0 stays 0, which callers treat as no mask.
        int color = maskColor;
        if (color != 0) {
            int lightAlpha = (int) (0.3f * (maskColor >>> 24));
            color = (lightAlpha << 24) + (maskColor & 0x00ffffff);
        }
        return color;
    }

    @Override
    protected void applyTheme() {
        if(themeColor != 0) {
            int lightAlpha = themeColor >>> 24;
            int moreLightAlpha = (int) (0.1f * lightAlpha);
            int divColor = (moreLightAlpha << 24) + (themeColor & 0x00ffffff);
            int labelColor = ((int) (0.7f * lightAlpha) << 24) + (themeColor & 0x00ffffff);
            // With alpha 255 the three derived alphas are 25, 178 and 127 (0x7F) for divider,
            // label and secondary text.
            int altLightColor = ((int) (0.5f * lightAlpha) << 24) + (themeColor & 0x00ffffff);
            name.setTextColor(labelColor);
            date.setTextColor(altLightColor);
            content.setTextColor(themeColor);
            chapterName.setTextColor(labelColor);
            quotation.setTextColor(altLightColor);
            replyCount.setTextColor(labelColor);
            likeCount.setTextColor(labelColor);
            divider3.setBackgroundColor(divColor);
            verticalDivider.setBackgroundColor(divColor);
            likeTextColor = labelColor;
        } else {
            // Without a theme, the recorded color is whatever bind just set on the count, which
            // depends on the like state.
            likeTextColor = likeCount.getCurrentTextColor();
        }
        int maskColor = getMaskColor();
        // A nonzero mask tints the VIP and author badges, the level background (SRC_ATOP) and the
        // level text paint.
        if(maskColor != 0) {
            vip.setColorFilter(maskColor);
            isAuthor.setColorFilter(maskColor);
            Drawable bg = level.getBackground();
            if(bg != null) {
                bg.setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);
                level.setBackgroundDrawable(bg);
            }
            TextPaint textPaint = level.getPaint();
            textPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            openNoteDetail();
            reportWonderfulClick();
        } else if (v == briefInfo) {
            openUserProfile();
        } else if (v == likeRoot) {
            toggleLike();
        } else if (v == replyRoot) {
            // The reply area opens the same detail link as the row but sends no click event.
            openNoteDetail();
        }
    }

    private void reportWonderfulClick() {
        ArrayList<LocalIdeaBean> localNotes = book.getIdeas();
        // Positions are made relative to the wonderful block, which starts after the local notes
        // plus one more row. Example: 3 local notes and position 6 give cli_res_pos 2 and
        // block_pos 4; with no local notes the offset is position minus 1 and block_pos is 0.
        int pos_offset = position - ((localNotes == null || localNotes.size() == 0) ? 1 : (localNotes.size() + 1));
        int block_pos = localNotes == null || localNotes.size() == 0 ? 0 : (localNotes.size() + 1);
        ArrayMap<String, String> arg = new ArrayMap<String, String>();
        arg.put("page_type", "read_note");
        arg.put("page_name", "阅读页目录想法");
        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
        arg.put("cli_res_type", "note");
        arg.put("cli_res_name", "");
        arg.put("cli_res_id", String.valueOf(note.getId()));
        arg.put("cli_res_pos", String.valueOf(pos_offset));
        arg.put("block_type", "note");
        arg.put("block_name", "精彩想法");
        // The block id is the note's circle code, or empty when the note has no circle.
        arg.put("block_id", note.getCircle() == null ? "" : note.getCircle().getCircleCode());
        arg.put("block_pos", String.valueOf(block_pos));
        BEvent.clickEvent(arg, true, null);
    }

    private void toggleLike() {
        // -1 means no network connection
        if(DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            // When offline nothing changes; the toast names the action that would have been tried,
            // cancel if the note is already liked.
            if(note.isLiked()) {
                PluginRely.showToast(R.string.detail_vote_cancel_fail);
            } else {
                PluginRely.showToast(R.string.detail_vote_fail);
            }
        } else if(note != null) {
            // The view switches to the expected result before the request; animateLikeChange makes
            // the like area unclickable until a network event re-enables it.
            animateLikeChange();
            sendLike();
        }
    }

    private void sendLike() {
        // The request needs the circle code; without a circle no request is sent.
        if(note.getCircle() != null) {
            final Note target = note;
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("circleId", note.getCircle().getCircleCode());
            postData.put("topicId", note.getId() + "");
            // circleId and topicId are signed by BaseAccountLogin.signParams before posting.
            BaseAccountLogin.signParams(postData);
            final HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase task, int event, Object obj) {
                    // The like area is re-enabled on any event, before the event type is examined.
                    likeRoot.setClickable(true);
                    switch (event) {
                        // Event 5 with a non-null body is parsed as a JSON string; event 0
                        // restores the display; other events only re-enable clicking.
                        case 5:
                            if(obj != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject object = new JSONObject((String) obj);
                                            int code = object.optInt("code");
                                            // If the holder now shows another note, a code of 0 is
                                            // still applied to the original note's flag and count
                                            // so its data matches the server, but no view or toast
                                            // changes.
                                            if(note != target) {
                                                if(code == 0) {
                                                    target.setLiked(!target.isLiked());
                                                    target.setLikeNum(target.getLikeNum() + (target.isLiked() ? 1 : -1));
                                                }
                                                return;
                                            }
                                            // For the still-bound note, code 0 commits through
                                            // applyLikeSuccess and any other code restores the
                                            // earlier display.
                                            if(code == 0) {
                                                applyLikeSuccess();
                                            } else {
                                                restoreLikeState();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // An unparsable body restores the display only if the
                                            // same note is still bound.
                                            if(note == target) {
                                                restoreLikeState();
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case 0:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(note != target) {
                                        return;
                                    }
                                    restoreLikeState();
                                }
                            });
                            break;
                    }
                }
            });
            // The parameters were already signed above, so the URL is built with
            // appendURLParamNoSign.
            channel.postForm(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), postData);
        }
    }

    /**
     * The note was not changed, so this redraws the icon, count and color from its stored state;
     * the failure toast names the attempted action, cancel when the note is still liked.
     */
    private void restoreLikeState() {
        likeCount.setText(Util.getFormatNum(note.getLikeNum()));
        if(note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCount.setTextColor(likeTextColor);
            APP.showToast(R.string.detail_vote_fail);
        }
    }

    /**
     * The view already shows the new state from animateLikeChange, so only the note's flag and
     * count plus a toast change; for example an unliked note with 10 likes becomes liked with 11.
     */
    private void applyLikeSuccess() {
        if(note.isLiked()) {
            note.setLiked(false);
            APP.showToast(R.string.detail_vote_cancel_success);
            note.setLikeNum(note.getLikeNum() - 1);
        } else {
            note.setLiked(true);
            APP.showToast(R.string.detail_vote_success);
            note.setLikeNum(note.getLikeNum() + 1);
        }
    }

    /**
     * Shows the expected result before the server answers: unliking shows count minus one with the
     * unliked icon; liking shows count plus one in the accent color and plays a 300 ms "+1" that
     * rises 20 dp and fades.
     */
    private void animateLikeChange() {
        likeRoot.setClickable(false);
        if(note.isLiked()) {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCount.setTextColor(likeTextColor);
            likeCount.setText(Util.getFormatNum(note.getLikeNum() - 1));
        } else {
            // likeCount may be GONE when the note had no likes, so both it and the "+1" view are
            // shown.
            likeCountPlus.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            likeCount.setText(Util.getFormatNum(note.getLikeNum() + 1));
            likeIcon.setImageResource(R.drawable.up_press);
            final int translationY = Util.dipToPixelRounded(APP.getAppContext(), 20);
            ValueAnimator translationAnim = ValueAnimator.ofFloat(0, 1);
            translationAnim.setDuration(300);
            translationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // At animated value 0.5 with 20 dp rounded to 40 px, the "+1" sits 20 px up at
                    // half opacity.
                    likeCountPlus.setTranslationY(-translationY * ((Float) valueAnimator.getAnimatedValue()));
                    likeCountPlus.setAlpha(1f - ((Float) valueAnimator.getAnimatedValue()));
                }
            });
            translationAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    likeCountPlus.setVisibility(View.INVISIBLE);
                }
            });
            translationAnim.start();
        }
    }

    private void openUserProfile() {
        // Needs an Activity context and a user; the profile route gets userName, userIcon and
        // avatarFrame in its bundle.
        if(note != null && context != null && context instanceof Activity && note.getUser() != null) {
            Bundle arg =new Bundle();
            arg.putString("userName", note.getUser().getName());
            arg.putString("userIcon", note.getUser().getAvatar());
            arg.putString("avatarFrame", note.getUser().getAvatarFrame());
            UrlRouter.openUrlForResultNewActivity(
                    (Activity) context,
                    UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment",
                    arg,
                    -1,
                    true
            );
        }
    }

    private void openNoteDetail() {
        if(note != null && context != null && context instanceof Activity) {
            // note.getRel() is the URL opened, with no extras and request code -1.
            UrlRouter.openUrlForResultNewActivity((Activity) context, note.getRel(), null, -1, true);
        }
    }
}
