package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ViewMeasureHelper;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowIdea;
import app.reader.util.ThemeColors;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 阅读页
 */
public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public static boolean sBookOpened = false;
    public static boolean isDebugMode = false;

    public LayoutCore layoutCore;
    public boolean isPaused;
    public BookView bookView;   // 渲染视图
    public BaseBook book;       // 书籍实体信息

    private boolean stateFlag;
    private boolean pendingFlag;
    private AbsWindow activeWindow;
    private boolean bottomAdjustEnabled;
    private IdeaManager ideaManager;// 想法
    private boolean ideaLoadEnd = false;
    private int currentFontIndex = 1;

    /**
     * Holds the fragment only weakly, so a listener kept by the manager does not keep a closed
     * fragment alive.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment mFragment) {
            this.fragmentRef = new WeakReference<>(mFragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chaptersId) {
            // Re-lays out only when a loaded chapter is the one on screen. The fragment may
            // already be collected. chaptersId must not be null, since contains is called on it.
            if (this.fragmentRef != null && this.fragmentRef.get() != null
                    && this.fragmentRef.get().layoutCore != null
                    && chaptersId.contains(this.fragmentRef.get().curChapterId)) {
                // The config is re-applied before the refresh, so the repaint uses the new layout.
                this.fragmentRef.get().layoutCore.applyConfigChange();
                this.fragmentRef.get().scheduleRefresh();
            }
        }
    }

    /**
     * 获取buttonBrightness
     */
    static class ButtonBrightnessHelper {

        /**
         * Cached after the first successful lookup. While it is still null, every availability
         * check tries the lookup again.
         */
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field has been resolved. Returns false when the class or the field
         * cannot be found.
         */
        static boolean isButtonBrightnessAvailable() {
            boolean available = true;
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField(
                            "buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    available = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    available = false;
                }
            }
            return available;
        }

        // 设置buttonBrightness
        static void setButtonBrightness(WindowManager.LayoutParams params, float val) {
            // Does nothing unless isButtonBrightnessAvailable has resolved the field earlier,
            // because only that method sets it.
            if (buttonBrightnessField != null) {
                try {
                    // On failure the exception is printed and swallowed, and params keep their old
                    // value.
                    buttonBrightnessField.setFloat(params, val);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends key events to the layout engine after converting them to the engine's code and action.
     */
    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 有窗口显示时，音量键不交给排版引擎处理
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                // Returning false for volume keys lets the system handle them while a window is
                // showing. Any other key still goes to the engine.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(code, action);
        }
    }

    /**
     * 想法功能
     *
     * @param rect            触发区域
     * @param isParagraphIdea 是否为段落想法
     * @param pStart          高亮或段落的id
     * @param pChapID         章节id
     * @param pType           高亮划线 背景高亮
     */
    private final void showIdeaPopup(Rect rect, boolean isParagraphIdea, int pStart, int pChapID, int pType) {
        // Also reset when the centre tip is tapped to reload.
        currentFontIndex = 1;
        ArrayList<IdeaBase> poplistItems = null;
        int ideaCounts = 0;
        // When pType is 1, pStart is a highlight key. The idea group comes from that highlight, or
        // is -1 when the highlight is gone. When pType is -3, pStart itself is the group, and
        // ideas are fetched only when hasIdeaInParagraph is false. Any other pType leaves the
        // count at 0, so no popup opens.
        if (isParagraphIdea) { // 段落想法
            if (pType == 1) {
                BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(pStart);
                double ideaNum = hl == null ? -1 : hl.getGroupId();
                ideaCounts = ideaManager.countParagraphIdeas(pChapID, ideaNum, hl);
                poplistItems = ideaManager.getParagraphIdeas(pChapID, ideaNum, hl);
            } else if (pType == -3) {
                if (!ideaManager.hasIdeaInParagraph(pChapID, pStart)) {
                    ideaCounts = ideaManager.countParagraphIdeas(pChapID, pStart, null);
                    poplistItems = ideaManager.getParagraphIdeas(pChapID, pStart, null);
                }
            }
        } else {
            if (ideaManager != null) {
                // Engine chapter indexes start at 0, while idea chapter ids start at 1. For
                // example, index 4 becomes chapter 5.
                int mMinChapID = layoutCore.getPageMinChapterIndex() + 1;
                int mMaxChapID = layoutCore.getPageMaxChapterIndex() + 1;
                float mMinPercent = layoutCore.getPageMinPercentInChapter();
                float mMaxPercent = layoutCore.getPageMaxPercentInChapter();
                // If the page spans two chapters, only the first one is queried, up to its end
                // (1.0).
                if (mMaxChapID != mMinChapID) {
                    mMaxPercent = 1.0f;
                }
                // Without the bottom info bar or a fine book, the count stays 0 and nothing is
                // shown, even though the list is still fetched.
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar || book.isFineBook()) {
                    ideaCounts = ideaManager.countPercentIdeas(mMinChapID, mMinPercent, mMaxPercent);
                }
                poplistItems = ideaManager.getPercentIdeas(mMinChapID, mMinPercent, mMaxPercent);
            }
        }
        // The popup depends on the count, not on the list. A fetched list with a zero count shows
        // nothing.
        if (ideaCounts != 0) {
            final int size = poplistItems == null ? 0 : poplistItems.size();
            float mRate = 1.0f;
            int screenHeight = BookBrowserFragment.this.bookView.getMeasuredHeight();
            int margin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15) + DisplayUtil.getScreenPadding()[0];
            int mtopHight = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
            // Dialog width is the view width less the margin on both sides. For example, 1080 px
            // with a 60 px margin gives 960 px.
            int low = BookBrowserFragment.this.bookView.getMeasuredWidth() - margin * 2;
            int mListViewDefaultHight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 54);
            int mWriteAreaHeight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 50);
            int mLoadingHight = Util.dipToPixel(BookBrowserFragment.this.getActivity(), 24);
            // Every term that adds divideViewHeight contributes nothing while this value is 0.
            int divideViewHeight = 0;
            int divideTotalHeight = divideViewHeight * 3;
            boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            IdeaListView mListView = new IdeaListView(BookBrowserFragment.this.getActivity());
            View footView = View.inflate(BookBrowserFragment.this.getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);
            mListView.setId(R.id.idea_dialog_listView);
            mListView.setDividerHeight(0);
            mListView.setCacheColorHint(0);
            mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            ArrayList<IdeaBase> finalPoplistItems = poplistItems;
            // The footer is added before setAdapter, because older ListView versions reject
            // addFooterView after an adapter is set.
            mListView.addFooterView(footView);
            final IdeaAdapter mIdeaAdapter = new IdeaAdapter(poplistItems, isNight, isParagraphIdea);
            mListView.setAdapter(mIdeaAdapter);
            if (size > 0) {
                showFooterLoading(mListView, footView);
            }
            Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_triangle_on);
            Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_triangle_down);
            // The top line is 10/23 of the up-arrow height, using integer division. For a 23 px
            // arrow this gives 10 px, and the bottom line below (3/23) gives 3 px.
            int mListTopLineHeight = mTriangleBitmapUp.getHeight() * 10 / 23;
            StringBuilder uuids = new StringBuilder();
            // Ideas by other users are skipped. Private ideas lower ideaCounts, which can change
            // the all-ideas entry and its 15 threshold. Public ideas add their unique id, giving a
            // list such as "a,b,".
            for (int i = 0; i < size; i++) {
                IdeaBase ideaBase = poplistItems.get(i);
                if (ideaBase.isOrthersIdea()) {
                    continue;
                }
                if (ideaBase.isPrivate()) {
                    ideaCounts--;
                } else {
                    uuids.append(ideaBase.getUnique()).append(",");
                }
            }
            // The result is empty when no public idea of the user's own is in the list.
            if (uuids.length() > 0) {
                // 去除最后一个,逗号
                uuids.deleteCharAt(uuids.length() - 1);
            }
            boolean isShowUpdateAnim = size > 0;
            int listViewHeight;
            // With items, the list is measured for at most 3 rows at dialog width. Otherwise it
            // gets a fixed 54 dp.
            if (!isShowUpdateAnim) {
                listViewHeight = mListViewDefaultHight;
            } else {
                listViewHeight = ViewMeasureHelper.measureListHeight(mListView, mIdeaAdapter, 3, low);
            }
            int mListBottomLineHeight = mTriangleBitmapUp.getHeight() * 3 / 23;
            // This height assumes the arrow points down. The up branch recomputes it with the up
            // arrow and the top line.
            int mDiaHight = listViewHeight + mtopHight + mTriangleBitmapDown.getHeight() + mListBottomLineHeight + mWriteAreaHeight;
            final int mDiaWith = low;
            int mAntherbasePic = mTriangleBitmapDown.getWidth();
            TextView centerTipText = new TextView(BookBrowserFragment.this.getActivity());
            centerTipText.setGravity(Gravity.CENTER);
            centerTipText.setTextSize(13.5f);
            centerTipText.setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary)
                    : APP.getResources().getColor(R.color.color_common_text_primary));
            RelativeLayout rootView = new RelativeLayout(BookBrowserFragment.this.getActivity());
            RelativeLayout bgContentView = new RelativeLayout(BookBrowserFragment.this.getActivity());
            bgContentView.setId(R.id.idea_dialog_bg_context_view);
            ImageView mTriangleIcon = new ImageView(BookBrowserFragment.this.getActivity());
            mTriangleIcon.setId(R.id.idea_dialog_arrow_icon);
            RelativeLayout mBottomClickRelative = new RelativeLayout(BookBrowserFragment.this.getActivity());
            View divideView = new View(BookBrowserFragment.this.getActivity());
            divideView.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteTextViewRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            mBottomClickRelative.addView(divideView, clickWriteTextViewRl);
            TextView mClickWriteTextView = new TextView(BookBrowserFragment.this.getActivity());
            mClickWriteTextView.setTextSize(14);
            mClickWriteTextView.setSingleLine();
            mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
            final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
            mClickWriteTextView.setText(bottomTipText);
            mClickWriteTextView.setTextColor(isNight ? APP.getResources()
                    .getColor(R.color.bookshelf_idea_night_click_color) : APP.getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteTextViewRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
            clickWriteTextViewRl1.addRule(RelativeLayout.CENTER_VERTICAL);
            clickWriteTextViewRl1.leftMargin = Util.dipToPixel(getActivity(), 12);
            clickWriteTextViewRl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int leftPadding = Util.dipToPixel(getContext(), 20);
            Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
            leftDrawable.setBounds(0, 0, leftPadding, leftPadding);
            mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
            mClickWriteTextView.setCompoundDrawables(leftDrawable, null, null, null);
            mBottomClickRelative.addView(mClickWriteTextView, clickWriteTextViewRl1);
            mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaDialog(finalPoplistItems, isParagraphIdea, bottomTipText, pStart, pType);
                }
            });
            // Shown only for paragraph ideas whose count is still above 0 after private ideas are
            // removed.
            if (ideaCounts > 0 && isParagraphIdea) {
                LinearLayout allIdeaLayout = new LinearLayout(BookBrowserFragment.this.getActivity());
                allIdeaLayout.setPadding(Util.dipToPixel2(BookBrowserFragment.this.getActivity(), 15), 0, Util.dipToPixel2(BookBrowserFragment.this.getActivity(), 15), 0);
                allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
                allIdeaLayout.setGravity(Gravity.CENTER);
                ImageView mAllIdeaIcon = new ImageView(BookBrowserFragment.this.getActivity());
                mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
                mAllIdeaIcon.setPadding(0, Util.dipToPixel2(BookBrowserFragment.this.getActivity(), 1), 0, 0);
                allIdeaLayout.addView(mAllIdeaIcon);
                TextView mAllIdeaTextView = new TextView(getActivity());
                mAllIdeaTextView.setTextSize(14);
                mAllIdeaTextView.setSingleLine();
                mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
                mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
                mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                // Up to 15 ideas use the plain label. Above that, the formatted count is shown.
                if (ideaCounts <= 15) {
                    mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
                } else {
                    String result = String.format(getResources().getString(R.string.idea_list_bottom_text), Util.getFormatNum(ideaCounts));
                    mAllIdeaTextView.setText(result);
                }
                allIdeaLayout.addView(mAllIdeaTextView);
                RelativeLayout.LayoutParams clickWriteTextViewRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mWriteAreaHeight);
                clickWriteTextViewRl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBottomClickRelative.addView(allIdeaLayout, clickWriteTextViewRl2);
                allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Util.inQuickClick()) {
                            String groupid = "";
                            if (isParagraphIdea) {
                                if (pType == 1) {
                                    BookHighLight hl = DBAdapter.getInstance().queryHighLightByKeyID(pStart);
                                    if (hl != null) {
                                        // new BigDecimal(double) prints whole numbers without a
                                        // fraction. For example, 3.0 gives "3" rather than "3.0",
                                        // which keeps the URL parameter an integer.
                                        groupid = String.valueOf(new BigDecimal(hl.getGroupId()));
                                    } else if (finalPoplistItems != null && finalPoplistItems.size() > 0) {
                                        groupid = String.valueOf(new BigDecimal(finalPoplistItems.get(0).getGroupId()));
                                    }
                                } else if (pType == -3) {
                                    groupid = String.valueOf(new BigDecimal(pStart));
                                }
                            }
                            // The list page opens only when a group id was found. The popup is
                            // closed and the click is logged in every case.
                            if (!TextUtils.isEmpty(groupid)) {
                                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                                intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST, book.getBookItem().mBookID, pChapID, groupid)));
                                // The result comes back to onActivityResult with request code
                                // 4099.
                                startActivityForResult(intent, 4099);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                            }
                            // This uses the same id as the show call, so it closes this popup.
                            mControl.dissmiss(900000002);
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                            map.put("cli_res_type", "total_note");
                            map.put("cli_res_name", "\u5168\u90e8\u60f3\u6cd5");
                            map.put("block_name", "\u60f3\u6cd5\u5f39\u7a97");
                            map.put("block_type", "window");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
                View mAllIdeaDividerVIew = new View(getActivity());
                mAllIdeaDividerVIew.setBackgroundColor(ThemeColors.applyAlpha(getResources().getColor(R.color
                        .colorPrimaryDark), 15 / 100.0f));
                // The divider is at most 2 px wide. For example, 1 dp at 3 px per dp is capped to
                // 2 px.
                RelativeLayout.LayoutParams clickWriteTextViewRl3 = new RelativeLayout.LayoutParams(Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
                clickWriteTextViewRl3.topMargin = Util.dipToPixel(getActivity(), 8);
                clickWriteTextViewRl3.bottomMargin = clickWriteTextViewRl3.topMargin;
                clickWriteTextViewRl3.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
                mBottomClickRelative.addView(mAllIdeaDividerVIew, clickWriteTextViewRl3);
            }
            boolean isUpDirection;
            int mTopHightInWindow;
            int contentHeight;
            RelativeLayout.LayoutParams arrowRl;
            // sub is the space above the touched rect and sub1 the space below, each less the top
            // gap. The popup opens on the roomier side. When both are equal, it opens above.
            int sub = rect.top - mtopHight;
            int sub1 = screenHeight - rect.bottom - mtopHight;
            if (sub < sub1) {
                isUpDirection = true;
                // In the up-arrow branch the popup sits under the rect, with its top at
                // rect.bottom. mRate is 0, so the pivot is at the top.
                mDiaHight = listViewHeight + mtopHight + mTriangleBitmapUp.getHeight() + mListTopLineHeight + mWriteAreaHeight;
                mAntherbasePic = mTriangleBitmapUp.getWidth();
                mTopHightInWindow = rect.bottom;
                mRate = 0;
                // Height is capped to the space below. When space is short, the list shrinks,
                // because the other parts have fixed heights.
                contentHeight = sub1 > mDiaHight ? mDiaHight : sub1;
                mTriangleIcon.setImageResource(isNight ? R.drawable.idea_triangle_night_on : R.drawable.idea_triangle_on);
                arrowRl = new RelativeLayout.LayoutParams(mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The arrow is centred on the rect, made relative to the dialog, and clamped to [4
                // dp, width − arrow − 4 dp]. For example, a rect from 300 to 500 with a 40 px
                // arrow and a 60 px margin gives 400 − 20 − 60 = 320.
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), (rect.left + ((rect.right - rect.left) / 2))
                        - mAntherbasePic / 2 - margin), mDiaWith - mAntherbasePic - Util.dipToPixel(getActivity(), 4));
                arrowRl.topMargin = 0;
                bgContentView.addView(mTriangleIcon, arrowRl);
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight - mWriteAreaHeight - mListTopLineHeight - mTriangleBitmapUp.getHeight());
                otherRl.setMargins(0, mTriangleBitmapUp.getHeight() + divideViewHeight, 0, 0);
                bgContentView.addView(mListView, otherRl);
                RelativeLayout bottomRelative = new RelativeLayout(BookBrowserFragment.this.getActivity());
                bottomRelative.setId(R.id.idea_dialog_bottom_click_layout_up);
                RelativeLayout.LayoutParams otherRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
                otherRl1.leftMargin = Util.dipToPixel(getActivity(), 3);
                otherRl1.rightMargin = Util.dipToPixel(getActivity(), 3);
                otherRl1.bottomMargin = mListTopLineHeight - divideViewHeight;
                otherRl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomRelative.addView(mBottomClickRelative, otherRl1);
                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + mWriteAreaHeight + divideViewHeight);
                // The bottom row is placed at the end of the content, above the bottom margin.
                otherRl2.topMargin = contentHeight - mWriteAreaHeight - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) - mtopHight - divideViewHeight;
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bgContentView.addView(bottomRelative, otherRl2);
                View topFadeView = new View(BookBrowserFragment.this.getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl3.topMargin = mTriangleBitmapUp.getHeight() + divideViewHeight;
                otherRl3.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl3.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl3);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , mLoadingHight);
                // The tip is centred vertically in the list area, shifted down by half the arrow
                // height.
                otherRl4.topMargin = mTriangleBitmapUp.getHeight() / 2 + (contentHeight - mtopHight - mWriteAreaHeight - divideViewHeight) / 2 - otherRl4.height / 2;
                otherRl4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl4);
                bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_on : R.drawable.idea_content_on);
                RelativeLayout.LayoutParams otherRl5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight);
                otherRl5.bottomMargin = mtopHight;
                rootView.addView(bgContentView, otherRl5);
                // The write row gets its own rounded background only when the list is empty.
                if (size == 0) {
                    mBottomClickRelative.setBackgroundResource(isNight ? R.drawable.shape_bookshelf_idealist_bottom_bg_night : R.drawable.shape_bookshelf_idealist_bottom_bg);
                }
            } else {
                isUpDirection = false;
                // Height is capped to the space above. The window top is moved up by the full
                // content height.
                contentHeight = sub > mDiaHight ? mDiaHight : sub;
                mTopHightInWindow = rect.top - contentHeight;
                RelativeLayout listRelativeLayout = new RelativeLayout(BookBrowserFragment.this.getActivity());
                listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight() - divideViewHeight);
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                otherRl.topMargin = mListBottomLineHeight + divideViewHeight;
                listRelativeLayout.addView(mListView, otherRl);
                RelativeLayout.LayoutParams otherRl1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight());
                bgContentView.addView(listRelativeLayout, otherRl1);
                RelativeLayout bottomRelative = new RelativeLayout(getActivity());
                bottomRelative.setId(R.id.idea_dialog_bottom_click_layout_down);
                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWriteAreaHeight);
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                otherRl2.bottomMargin = mTriangleBitmapDown.getHeight() - divideViewHeight;
                otherRl2.leftMargin = Util.dipToPixel(getActivity(), 3);
                if (isNight) {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3) - divideViewHeight;
                } else {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3);
                }
                bottomRelative.addView(mBottomClickRelative, otherRl2);
                mTriangleIcon.setImageResource(isNight ? R.drawable.idea_triangle_night_down : R.drawable.idea_triangle_down);
                arrowRl = new RelativeLayout.LayoutParams(mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4), (rect.left + ((rect.right - rect.left) / 2))
                        - mAntherbasePic / 2 - margin), mDiaWith - mAntherbasePic - Util.dipToPixel(getActivity(), 4));
                bottomRelative.addView(mTriangleIcon, arrowRl);
                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin) + mWriteAreaHeight + mTriangleBitmapDown.getHeight() + divideViewHeight);
                otherRl3.topMargin = contentHeight - otherRl3.height - mtopHight;
                otherRl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bgContentView.addView(bottomRelative, otherRl3);
                View topFadeView = new View(BookBrowserFragment.this.getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                // The fade is aligned to the list top, so it covers the first rows as they scroll.
                otherRl4.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
                otherRl4.topMargin = mListBottomLineHeight + divideViewHeight;
                otherRl4.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl4.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl4);
                RelativeLayout.LayoutParams otherRl5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                        , mLoadingHight);
                // The tip is centred in the list area above the bottom row and arrow.
                otherRl5.topMargin = (contentHeight - mtopHight - mWriteAreaHeight - mTriangleBitmapDown.getHeight()) / 2 - otherRl5.height / 2;
                otherRl5.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl5);
                bgContentView.setBackgroundResource(isNight ? R.drawable.idea_content_night_down : R.drawable.idea_content_down);
                RelativeLayout.LayoutParams otherRl6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , contentHeight - mtopHight);
                otherRl6.topMargin = mtopHight;
                rootView.addView(bgContentView, otherRl6);
            }
            final boolean isUpIcon = isUpDirection;
            centerTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentFontIndex = 1;
                    centerTipText.setEnabled(false);
                    // On a retry tap the tip is disabled. Its text is blanked when rows exist;
                    // otherwise the loading text is shown.
                    if (mListView.getAdapter().getCount() > 0) {
                        centerTipText.setText("");
                    } else {
                        centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
                    }
                    showIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(), isUpIcon, footView);
                }
            });
            // The tip is disabled during the first load, so a tap cannot start a second request.
            centerTipText.setEnabled(false);
            if (size == 0) {
                centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
            }
            showIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(), isUpDirection, footView);
            WindowIdea win;
            if (!isShowUpdateAnim) {
                win = new WindowIdea(BookBrowserFragment.this.getActivity().getApplicationContext(), margin, mTopHightInWindow, mDiaWith, contentHeight, false);
            } else {
                win = new WindowIdea(BookBrowserFragment.this.getActivity().getApplicationContext(), margin, mTopHightInWindow, mDiaWith, contentHeight);
            }
            // Both fields describe the open popup, and onClosed clears them. Bottom adjustment is
            // enabled only for page-range ideas.
            activeWindow = win;
            bottomAdjustEnabled = !isParagraphIdea;
            win.noPaddingTop = true;
            // The arrow centre is given as a fraction of the dialog width. For example, (320 + 20)
            // / 960 ≈ 0.354. Together with mRate (0 below, 1.0 above), this sets the pivot used by
            // the window.
            float posValue = (arrowRl.leftMargin + (mAntherbasePic / 2)) * 1.0f / low;
            win.setWindowPivotY(mRate, posValue);
            win.setBodyView(rootView);
            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int mWatchType) {
                }

                @Override
                public void onClosed(int mWatchType) {
                    scheduleRefresh();
                    // The argument is true for page-range ideas and false for paragraph ideas.
                    if (ideaManager != null) ideaManager.clearCache(!isParagraphIdea);
                    activeWindow = null;
                    bottomAdjustEnabled = false;
                }
            });
            mControl.show(900000002, win);
            final boolean isUpIcon1 = isUpDirection;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // The next page loads when the last visible row is within 3 of the end,
                    // loading has not ended, and the footer is present and visible.
                    if (!ideaLoadEnd && (firstVisibleItem + visibleItemCount >= totalItemCount - 3) && mListView.getFooterViewsCount() > 0) {
                        if (footView.findViewById(R.id.root_view).getVisibility() == View.VISIBLE) {
                            showIdeaList(mListView, centerTipText, isParagraphIdea, pStart, pChapID, pType, uuids.toString(),
                                    isUpIcon1, footView);
                        }
                    }
                }
            });

            // Both kinds log the same click fields and differ only in note_type ("number" or
            // "bottom") and the extra event name.
            ArrayMap<String, String> map = new ArrayMap<>();
            if (isParagraphIdea) {
                map.put("page_type", "reading");
                map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
                map.put("note_type", "number");
                BEvent.clickEvent(map, true, null);

                BEvent.event("visitCtt_d");
            } else {
                map.put("page_type", "reading");
                map.put("page_name", "\u4e66\u7c4d\u9605\u8bfb\u9875");
                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "\u60f3\u6cd5\u5165\u53e3");
                map.put("note_type", "bottom");
                BEvent.clickEvent(map, true, null);

                BEvent.event("visitCtt_b");
            }
        }
    }
}
