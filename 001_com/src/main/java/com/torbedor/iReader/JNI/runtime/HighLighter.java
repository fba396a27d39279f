/*
 * Draws the decorations a text-layout core asks for through its draw callbacks: search-keyword
 * backgrounds, highlight underlines, idea-count badges, selection handles, bookmark ribbons and
 * image frames. Geometry callbacks from the core (selection points, turn-page corners) are stored
 * in fields and also posted to the UI Handler as messages. The draw hooks read that stored state,
 * plus IdeaManager lookups, and paint onto the Canvas they receive. Several paints, the select
 * color and the light percent are static, so all instances share them and each new instance
 * overwrites them. setCore and setIdeaManager must be called before drawing, and setPoints before
 * drawHand, because those paths use the core, the manager and the line info with no null checks.
 */
package com.torbedor.iReader.JNI.runtime;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.reflect.JNIPaintInfobar;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements the core's draw callback, keeping the selection, turn-page and bookmark state that
 * the handler-driven UI reads back through the getters.
 */
public class HighLighter implements ICoreDrawCallback {

    /**
     * The margin is in raw pixels, not dp, and is added on every side of the image rect when
     * drawActiveImageEffect frames it.
     */
    public static final int BOUND_CAN_PINCH_IMG = 3; // 视频、缩放图片的边

    /**
     * The three static fields are shared by every instance; mColorLightPercent is read by
     * changeColorByLight no matter which percent argument is passed in.
     */
    private static int mSelectColor;
    private static boolean mIsNightMode;
    private static float mColorLightPercent;

    /**
     * The alpha byte is 0x55, so the fill stays translucent over the text; it is used for type-2
     * marks and for rect-mode selection.
     */
    public final static int HIGHLIGHT_COLOR = 0x552E4F51;                  // 默认高亮颜色;
    public final static int HIGHLIGHT_MARKLINE_COLOR = 0xFFFF7800;         // 默认划线颜色;
    public final static int HIGHLIGHT_MARKLINE_WIDTH = 1;                  // 下划线的宽度;
    public final static int SEARCH_KEYWORDS_COLOR = 0xFFFFA200;            // 搜索关键字的颜色;
    /**
     * drawIdeaIcon accepts only these four colors for the idea badge and replaces any other color
     * with orange.
     */
    public final static int LINE_COLOR_ORANGE = -36352;					   // 想法橙（默认颜色）
    public final static int LINE_COLOR_BLUE = -12408335;				   // 想法蓝
    public final static int LINE_COLOR_GREEN = -11093194;				   // 想法绿
    public final static int LINE_COLOR_PURPLE = -6004769;				   // 想法紫
    /**
     * Bit flags tested against MarkRenderDrawParam.lineState; a segment can carry several, e.g. 5
     * means both START and END.
     */
    public final static int MARK_LINE_START = 1;
    public final static int MARK_LINE_MIDDLE = 2;
    public final static int MARK_LINE_END = 4;
    public final static int MARK_TYPE_SELECT = -1;
    public final static int SEARCH_KEYWORDS_ROUND = 3;
    /**
     * Both flags can be combined in mShowFlag, so the two handles are shown or hidden
     * independently.
     */
    public final static int SHOW_FLAG_BEGIN = 0x001;      //头部光标显示标志
    public final static int SHOW_FLAG_END = 0x002;      //尾部光标显示标志
    /**
     * Radius in dp; the constructor converts it once into the pixel value held in mRadius.
     */
    public final static int RADIUS = 4;

    private final static String TAG = HighLighter.class.getSimpleName();

    public enum SelectMode {
        line, rect
    }

    private Paint mNightPaint;
    private boolean mIsVertical;
    private SelectMode mSelectMode = SelectMode.line;
    private LayoutCore mCore;
    private TwoPointF mTwoPointF;
    private Picture mPicture;
    private MarkLineInfo mLineInfo;
    private Handler mHandler;
    /**
     * These paints are static but are rebuilt by each constructor, so the most recently built
     * instance's paints are the ones every instance draws with.
     */
    private static Paint mPaintHighlightSelect;
    private static Paint mPaintHighlightDashSelect;
    private static Paint mPaintHighlight;
    private static Paint mPaintHighlightRemark;
    private static Paint mPaintSearchKeyWords;
    private Path mHighlightDashpath;
    private PointF mTouchPointF;
    private RectF mTurnPageAreaPrev;
    private RectF mTurnPageAreaNext;
    /**
     * One tenth of the display width, fixed at construction; its integer half pads the turn-page
     * hit rectangles.
     */
    private int mTurnPageAreaWidth;
    private boolean mBookMarkAniming;
    private RectF mTurnPageAreaAnim;
    private TwoPointF mTurnPagePoints;
    private Bitmap mBookMarkBitmap;
    private Bitmap mBookMarkBitmapNight;
    private List<BookMark> mBookMarks = new ArrayList<BookMark>();
    private float mRadius;
    /**
     * The dp and sp sizes are converted to pixels once, when the object is created, using the
     * application context.
     */
    private int dip2 = Util.dipToPixel(APP.getAppContext(), 2);
    private int dip50 = Util.dipToPixel(APP.getAppContext(), 50);
    private int dip30 = Util.dipToPixel(APP.getAppContext(), 30);
    private int dip20 = Util.dipToPixel(APP.getAppContext(), 20);
    private int dip10 = Util.dipToPixel(APP.getAppContext(), 10);
    private int sp12 = Util.sp2px(APP.getAppContext(), 12f);// 字号;
    /**
     * Side length of the square idea-count trigger that is centred on the end of an underline.
     */
    private int triggerLength = Util.dipToPixel(APP.getAppContext(), 15);
    private int mRoundSearchKeyWords;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, TreeSet<Integer>> chapters = new HashMap<Integer, TreeSet<Integer>>();
    private int mShowFlag;
    private TextPaint textPaint = new TextPaint();
    /**
     * Last highlight color seen while drawing or correcting a mark; drawIdeaIcon consumes and
     * normalises it, so it depends on the order in which the core calls the hooks.
     */
    private int mActionColor;
    /**
     * Both stay zero until setCurrentWidth runs, which makes the bookmark position fall back to
     * the display width and changes how badge clamping behaves.
     */
    private int mCurrentWidth;
    private int mCurrentHeight;
    /**
     * The oval ShapeDrawable is never drawn itself; only its Paint is used as the fill for the
     * badge pill.
     */
    private ShapeDrawable mIdeaCountBgDrawable;
    private RectF mIdeaCountBgRectF;
    private RectF mIdeaCountTxtRectF;
    private String mIdeaCountStr;
    private static Paint mIdeaCountPaint;

    private boolean mIsVerticalLayout;
    private IdeaManager mIdeaDataManager;

    /**
     * The paints must be created before setSelectColor runs, because setPaintColorByLight silently
     * skips a null paint and the select color would then never be applied.
     */
    public HighLighter(Handler handler) {
        int lineWidth = Util.dipToPixelRounded(
                APP.getAppContext(), HIGHLIGHT_MARKLINE_WIDTH);
        mRadius = Util.dipToPixelRounded(APP.getAppContext(), RADIUS);
        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(HIGHLIGHT_COLOR);

        mPaintSearchKeyWords = new Paint();
        mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR);

        mPaintHighlightRemark = new Paint();
        mPaintHighlightRemark.setColor(HIGHLIGHT_MARKLINE_COLOR);
        mPaintHighlightRemark.setStrokeWidth(lineWidth);

        // The dash pattern is 5dp drawn followed by 5dp skipped, with a phase of 1 pixel.
        PathEffect effects = new DashPathEffect(new float[]{
                Util.dipToPixel(APP.getAppContext(), 5),
                Util.dipToPixel(APP.getAppContext(), 5)}, 1);
        mPaintHighlightSelect = new Paint();
        mPaintHighlightSelect.setStrokeWidth(lineWidth);
        mPaintHighlightDashSelect = new Paint();
        mPaintHighlightDashSelect.setStrokeWidth(lineWidth);
        mPaintHighlightDashSelect.setStyle(Paint.Style.STROKE);
        mPaintHighlightDashSelect.setPathEffect(effects);
        mHighlightDashpath = new Path();

        // Restores the saved highlight color from preferences and defaults to orange when none is
        // stored.
        setSelectColor(SPHelper.getInstance().getInt(
                "HighlightColor", LINE_COLOR_ORANGE));

        // For example, a display 1080 pixels wide gives 108, and the hit areas are then padded by
        // 54.
        mTurnPageAreaWidth = DeviceInfor.DisplayWidth() / 10;
        mRoundSearchKeyWords = Util.dipToPixelRounded(APP.getAppContext(), SEARCH_KEYWORDS_ROUND);
        mIdeaCountBgDrawable = new ShapeDrawable(new OvalShape());
        mIdeaCountBgRectF = new RectF();
        mIdeaCountTxtRectF = new RectF();
        mIdeaCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIdeaCountPaint.setTextSize(Util.sp2px(APP.getAppContext(), 8f));
        mIdeaCountPaint.setColor(0x99FFFFFF);
        mIdeaCountPaint.setTextAlign(Paint.Align.CENTER);

        // This writes the static night flag, so it also changes the flag seen by any other live
        // instance.
        setNightMode(ConfigMgr.getInstance().getReadConfig().isNightMode());

        mHandler = handler;
        mTwoPointF = new TwoPointF();
        mPicture = new Picture();
        mTouchPointF = new PointF();
        mTurnPageAreaAnim = new RectF();
        mIsVerticalLayout = false;
        mIsVertical = false;

        mNightPaint = new Paint();
        // Math.round(255 * 0.6f) gives alpha 153, a 60% black veil laid over framed images in
        // night mode.
        mNightPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));

        mBookMarkBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.bookmark2);
        mBookMarkBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.bookmark2_night);

    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    public void setBookMarks(List<BookMark> bookMarks) {
        mBookMarks = bookMarks;
    }

    public List<BookMark> getBookMarks() {
        return mBookMarks;
    }

    public void setBookMarkAniming(boolean bookMarkAniming) {
        mBookMarkAniming = bookMarkAniming;
    }

    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }

    public void setNightMode(boolean isNightMode) {
        mIsNightMode = isNightMode;
    }

    @Override
    public Picture getPicture() {
        return mPicture;
    }

    /**
     * Recording an empty 0x0 picture replaces whatever was drawn before, so drawPicture then draws
     * nothing visible.
     */
    public void clearPicture() {
        mPicture.beginRecording(0, 0);
        mPicture.endRecording();
    }

    public TwoPointF getTwoPointF() {
        return mTwoPointF;
    }

    public PointF getTouchPointF() {
        return mTouchPointF;
    }

    public RectF getTurnPageAreaPrev() {
        return mTurnPageAreaPrev;
    }

    public RectF getTurnPageAreaNext() {
        return mTurnPageAreaNext;
    }

    @Override
    public void setDrawVisibility(boolean visibility) {
        // The visibility is encoded as arg1, 1 for true and 0 for false, for the handler to read.
        Message msg = new Message();
        msg.what = 7009;
        msg.arg1 = visibility ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    @Override
    public void setPoints(PointF touchPoint, MarkLineInfo lineInfo,
                          int showFlag) {
        // The touch point is stored by reference, so getTouchPointF returns the core's own object.
        mTouchPointF = touchPoint;
        mLineInfo = lineInfo;
        // In vertical layout the anchors are the top mark's top-right corner and the bottom mark's
        // bottom-left corner; in horizontal layout they are top-left and bottom-right.
        if (lineInfo.isVerticalLayout) {
            mTwoPointF.mPoint1.x = lineInfo.topMarkRect.right;
            mTwoPointF.mPoint1.y = lineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = lineInfo.bottomMarkRect.left;
            mTwoPointF.mPoint2.y = lineInfo.bottomMarkRect.bottom;
        } else {
            mTwoPointF.mPoint1.x = lineInfo.topMarkRect.left;
            mTwoPointF.mPoint1.y = lineInfo.topMarkRect.top;
            mTwoPointF.mPoint2.x = lineInfo.bottomMarkRect.right;
            mTwoPointF.mPoint2.y = lineInfo.bottomMarkRect.bottom;
        }
        mShowFlag = showFlag;
        mIsVerticalLayout = lineInfo.isVerticalLayout;
        // The message carries the shared mTwoPointF instance, so the next setPoints call changes
        // the values the handler sees unless they were read first.
        Message msg = mHandler.obtainMessage();
        msg.what = 7007;
        msg.obj = mTwoPointF;
        msg.arg1 = showFlag;
        mHandler.sendMessage(msg);
    }

    @Override
    public void setHighlightTurnPagePoints(float l_t_x, float l_t_y,
                                           float b_r_x, float b_r_y) {
        // A fresh object is created each time, and its being non-null is what enables
        // drawTurnPageArea and drawTurnPageAreaAnim.
        mTurnPagePoints = new TwoPointF();
        mTurnPagePoints.mPoint1.x = l_t_x;
        mTurnPagePoints.mPoint1.y = l_t_y;
        mTurnPagePoints.mPoint2.x = b_r_x;
        mTurnPagePoints.mPoint2.y = b_r_y;

        boolean mIsVlayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        if (!mIsVlayout) {
            // With width 108 and corners (100,200) to (900,1500), Prev is (0,0,154,254) and Next
            // is (846,1446,1116,1716).
            mTurnPageAreaPrev = new RectF(0, 0, mTurnPageAreaWidth / 2 + l_t_x, mTurnPageAreaWidth / 2 + l_t_y);
            mTurnPageAreaNext = new RectF(b_r_x - mTurnPageAreaWidth / 2, b_r_y - mTurnPageAreaWidth / 2, mTurnPageAreaWidth * 2 + b_r_x, mTurnPageAreaWidth * 2 + b_r_y);
        } else {
            // In vertical layout Prev becomes a strip just left of the top-left corner, and Next
            // extends half a width to the right of the bottom-right corner.
            mTurnPageAreaPrev = new RectF(l_t_x - mTurnPageAreaWidth / 2, 0, l_t_x, mTurnPageAreaWidth / 2 + l_t_y);
            mTurnPageAreaNext = new RectF(b_r_x, b_r_y - mTurnPageAreaWidth / 2, mTurnPageAreaWidth / 2 + b_r_x, mTurnPageAreaWidth * 2 + b_r_y);
        }
    }

    @Override
    public void showHighLightView() {
        // Every show request starts again in line mode, whatever mode was set before.
        mSelectMode = SelectMode.line;
        mHandler.sendEmptyMessage(8000);
    }

    @Override
    public void hideHighLightView() {
        mHandler.sendEmptyMessage(8001);
    }

    @Override
    public void requestRefreshView() {
        mHandler.sendEmptyMessage(7008);
    }

    /**
     * Static, so it can run before any instance exists; in that case the paints are null and only
     * the stored percent changes.
     */
    public static void setColorLightPercent(float percent) {
        mColorLightPercent = percent;
        JNIPaintInfobar.mColorLightPercent = percent;
        // A positive percent keeps each paint's current hue and saturation and replaces its
        // lightness with the stored percent.
        if (percent > 0) { // 要设置亮度
            setPaintColorByLight(mPaintHighlightSelect, percent);
            setPaintColorByLight(mPaintHighlightDashSelect, percent);
        } else {
            // Zero or a negative percent restores the raw select color; the dashed paint is
            // restored only when the solid select paint exists.
            if (mPaintHighlightSelect != null) {
                mPaintHighlightSelect.setColor(mSelectColor);
                if (mPaintHighlightDashSelect != null) {
                    mPaintHighlightDashSelect.setColor(mSelectColor);
                }
            }
        }
    }

    @Override
    public void drawDecorationAfterDrawPage(Canvas canvas) {
        // Nothing is drawn while auto-scrolling, or when the effect mode is 3 on a single-page
        // layout.
        if( !mCore.mIsAutoScrolling && !(mCore.getcurrentEffectMode() ==3 && !mCore.isTwoPage()) ){// 自动滚屏不显示书签
            if (!mBookMarkAniming && currPageIsHasBookMark()) {
                // The ribbon is drawn 35.5dp in from the right edge at y 0; the width falls back
                // to the display width while mCurrentWidth is still 0.
                canvas.drawBitmap(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? mBookMarkBitmapNight
                                : mBookMarkBitmap,
                        (mCurrentWidth > 0 ? mCurrentWidth : DeviceInfor
                                .DisplayWidth(APP.getAppContext()))
                                - Util.dipToPixel(APP.getAppContext(), 35.5f), 0, null);
            }
        }
    }

    @Override
    public void correctMarkParargaphAttrBeforeDrawPage(int markType,
                                                       long markId, int chapterIndex, int paragraphID,
                                                       int paragraphSrcOff) {
        // Only a highlight known to the idea manager is changed; an unknown markId does nothing.
        BookHighLight item = mIdeaDataManager.findHighLight(markId);
        if (item != null) {
            mActionColor = item.color; // 想法动作的颜色从划线的颜色计算而来;
            // A new idea bean replaces the old one on each call, and the highlight is then
            // re-registered with the manager and written to the database, so every call costs a
            // database update.
            item.mIdea = new ParagraphIdeaBean();
            // The core's chapter index starts at 0, while the stored chapterId starts at 1.
            item.mIdea.chapterId = chapterIndex + 1;
            item.mIdea.paragraphId = paragraphID;
            item.mIdea.notesId = item.id;
            item.mIdea.noteType = 1;
            item.mIdea.paragraphOffset = paragraphSrcOff;
            mIdeaDataManager.addHighLight(item);
            DBAdapter.getInstance().updateHighLight(item);
        }
    }

    @Override
    public void drawBeforeRend(Canvas c, MarkRenderDrawParam param) {
        // Only types -2 and 2 are painted under the text; every other type is left for
        // drawAfterRend.
        switch (param.markType) {
            case -2: {// 搜索关键字的背景
                c.drawRoundRect(new RectF(param.markRect),
                        mRoundSearchKeyWords, mRoundSearchKeyWords,
                        mPaintSearchKeyWords); // 画关键字的背景;
                break;
            }

            case 2: {
                // Fills the whole mark rect with the translucent default highlight color.
                c.drawRect(param.markRect, mPaintHighlight);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void drawAfterRend(Canvas c, MarkRenderDrawParam param) {
        switch (param.markType) {
            case 0:
            case 1: {// 划线色块, 收藏段落的下画线, 想法段落下画线;
                // Both types get an underline even when no highlight is found; in that case the
                // shared remark paint keeps whatever color it was last given.
                BookHighLight item = mIdeaDataManager.findHighLight(param.markId);
                if (item != null) {
                    mActionColor = item.color; // 想法动作的颜色从划线的颜色计算而来;
                    // The highlight color also becomes mActionColor, which the idea badge drawn
                    // later on this mark uses.
                    setPaintColorByLight(mPaintHighlightRemark, item.color,
                            mColorLightPercent);
                }
                // The underline spans the mark horizontally but sits on the bottom of the whole
                // line, so marks on one line share a single baseline.
                c.drawLine(param.markRect.left, param.lineRect.bottom,
                        param.markRect.right, param.lineRect.bottom,
                        mPaintHighlightRemark);
            }
            break;

            default:
                break;
        }
    }

    public void print() {
        Iterator<Integer> iterator = chapters.keySet().iterator();
        while (iterator.hasNext()) {

            StringBuffer sb = new StringBuffer();
            int chapterId = iterator.next();
            TreeSet<Integer> group = chapters.get(chapterId);
            Iterator<Integer> groupIterator = group.iterator();
            while (groupIterator.hasNext()) {
                sb.append(String.valueOf(groupIterator.next())).append(",");
            }
        }
    }

    @Override
    public RectF drawActionTrigger(Canvas c, MarkRenderDrawParam param) {
        RectF markRectFTr = null;
        // Only the last segment of a mark draws the badge; for example, lineState 5 passes the
        // test, while 2 (MIDDLE only) does not.
        if ((param.lineState & MARK_LINE_END) != 0) {
            if (param.markType == 1) {
                BookHighLight item = mIdeaDataManager.findHighLight(param.markId);
                if (item != null) {
                    mActionColor = item.color; // 想法动作的颜色从划线的颜色计算而来;
                    // Passing the highlight limits the count to ideas tied to it; the chapter
                    // number is again shifted to start at 1.
                    int count = mIdeaDataManager.countParagraphIdeas(param.chapterIndex + 1, param.paragraphID, item);
                    if (count > 0) {
                        // The square is centred on the point where the underline ends, at
                        // (markRect.right, lineRect.bottom).
                        markRectFTr = new RectF(param.markRect.right - triggerLength / 2, param.lineRect.bottom - triggerLength / 2,
                                param.markRect.right + triggerLength / 2, param.lineRect.bottom + triggerLength / 2);
                        drawIdeaIcon(c, param.markType, param.markId, param.chapterIndex, param.paragraphID, param.paragraphSrcOffset, markRectFTr, count);
                    }
                }
            }
        }
        // drawIdeaIcon may shift the returned rect in place, so the caller gets the clamped area,
        // or null when nothing was drawn.
        return markRectFTr;
    }

    @Override
    public RectF drawParagraphTrigger(Canvas c, MarkRenderDrawParam param) {
        RectF markRectFTr = null;
        // For paragraph type -3, a paragraph that already has an idea returns null, so its badge
        // is not drawn a second time.
        if (param.markType == -3) { // 段落
            if (mIdeaDataManager.hasIdeaInParagraph(param.chapterIndex + 1, param.paragraphID))
                return markRectFTr; // 收藏结尾已经画过
        }
        {
            // Other mark types, and -3 paragraphs without an idea, count every idea in the
            // paragraph by passing a null highlight.
            int count = mIdeaDataManager.countParagraphIdeas(param.chapterIndex + 1, param.paragraphID, null);
            if (count > 0) {
                markRectFTr = new RectF(param.markRect.right - triggerLength / 2, param.lineRect.bottom - triggerLength / 2,
                        param.markRect.right + triggerLength / 2, param.lineRect.bottom + triggerLength / 2);
                drawIdeaIcon(c, param.markType, param.markId, param.chapterIndex, param.paragraphID, param.paragraphSrcOffset, markRectFTr, count);
            }
        }

        return markRectFTr;
    }

    private void drawIdeaIcon(Canvas c, int markType, long markId, int chapterIndex, int paragraphID, int paragraphOffset, RectF markTriggerRect,
                              int count) {
        // This runs before the count check, so even a call that draws nothing still normalises
        // mActionColor.
        switch (mActionColor) {
            case LINE_COLOR_BLUE:
            case LINE_COLOR_GREEN:
            case LINE_COLOR_PURPLE:
            case LINE_COLOR_ORANGE:
                break;
            default: // 划线颜色异常;
                mActionColor = LINE_COLOR_ORANGE;
                break;
        }

        if (count <= 0) {
            return;
        }

        LOG.I(TAG, "drawActionTrigger count:" + count + " markType:" + markType + " mIsNightMode:" + mIsNightMode
                        + " mActionColor:" + mActionColor + " LINE_COLOR_ORANGE:" + LINE_COLOR_ORANGE
                        + " mIsVertical:" + mIsVertical + " mIsVerticalLayout:" + mIsVerticalLayout
        );
        // Type 1 takes its fill from the highlight color, adjusted for light; its text is white at
        // 60% alpha in normal light and 40% otherwise.
        if (markType == 1) {// 想法图标
            mIdeaCountBgDrawable.getPaint().setColor(changeColorByLight(mActionColor,
                    mColorLightPercent));
            mIdeaCountPaint.setColor(getPercentColor(Color.WHITE, mColorLightPercent == 0f ? 0.6f : 0.4f));
        } else if (markType == -3) { // 段落想法图标
            // Type -3 uses a neutral fill: 20% black with 60% white text in normal light, or 20%
            // white with 40% black text otherwise; other types keep the colors set on the last
            // call.
            mIdeaCountBgDrawable.getPaint().setColor(mColorLightPercent == 0f ? getPercentColor(Color.BLACK, 0.2f) : getPercentColor(Color.WHITE, 0.2f));
            mIdeaCountPaint.setColor(mColorLightPercent == 0f ? getPercentColor(Color.WHITE, 0.6f) : getPercentColor(Color.BLACK, 0.4f));
        }
        // This clamps a badge that crosses the right edge; vertical mode uses mCurrentHeight as
        // that edge.
        if (!mIsVertical) {
            int currentWidth = mCurrentWidth;
            // With width 1080, dip2 4 and a rect from 1070 to 1100, the rect is moved to 1046 to
            // 1076, leaving it 4 pixels inside the edge.
            if ((int) markTriggerRect.left < currentWidth && (int) markTriggerRect.right > currentWidth - dip2) {
                markTriggerRect.left = currentWidth - markTriggerRect.width() - dip2;
                markTriggerRect.right = currentWidth - dip2;
            }
        } else {
            // 竖屏
            int currentWidth = mCurrentHeight;
            if ((int) markTriggerRect.left < currentWidth && (int) markTriggerRect.right > currentWidth - dip2) {
                markTriggerRect.left = currentWidth - markTriggerRect.width() - dip2;
                markTriggerRect.right = currentWidth - dip2;
            }
        }
        // The background rect keeps the clamped trigger bounds, and its centre x is used to centre
        // the count text.
        mIdeaCountBgRectF.set(markTriggerRect.left, markTriggerRect.top, markTriggerRect.right, markTriggerRect.bottom);

        // This value is also used as the corner radius; for a 30-pixel trigger with dip2 4 it is
        // (30-8)/2 = 11.
        float diameter = (markTriggerRect.bottom - markTriggerRect.top - dip2 * 2) / 2f;
        // The pill is inset vertically by dip2 and widened by half the diameter on each side, e.g.
        // 5.5 pixels when the diameter is 11.
        mIdeaCountTxtRectF.set(markTriggerRect.left - (diameter / 2),
                markTriggerRect.top + dip2,
                markTriggerRect.right + (diameter / 2),
                markTriggerRect.bottom - dip2);
        c.drawRoundRect(mIdeaCountTxtRectF, diameter, diameter, mIdeaCountBgDrawable.getPaint());

        // The text is centred vertically using the font metrics, then shifted up by half the
        // diameter; dip2 is added back when the text is drawn.
        float baseline = (mIdeaCountBgRectF.bottom + mIdeaCountBgRectF.top - mIdeaCountPaint.getFontMetricsInt().bottom - mIdeaCountPaint
                .getFontMetricsInt().top - diameter) / 2f;
        // Counts above 99 are capped at three characters so the text fits inside the pill.
        if (count > 99) {
            mIdeaCountStr = "99+";
        } else {
            mIdeaCountStr = String.valueOf(count);
        }
        c.drawText(mIdeaCountStr, mIdeaCountBgRectF.centerX(), dip2 + baseline, mIdeaCountPaint);
    }

    public void setIsVertical(boolean mode) {
        mIsVertical = mode;
    }

    public void setCurrentWidth(int width, int height) {
        mCurrentWidth = width;
        mCurrentHeight = height;
    }

    /**
     * Only the alpha channel is scaled; for white at 0.6 the alpha becomes (int)(255*0.6) = 153,
     * while RGB stays unchanged.
     */
    private int getPercentColor(int baseColor, float percent) {
        int colorAlpha = (int) (Color.alpha(baseColor) * percent);
        return Color.argb(colorAlpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    @Override
    public void drawActiveImageEffect(Canvas c, RectF imgRect) {
        // A null canvas or rect is ignored instead of throwing.
        if (c != null && imgRect != null) {
            // The board bitmap is fetched from the loader on every call, and a new NinePatch is
            // built from its chunk.
            Bitmap bm = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.video_in_book_board);
            NinePatch mNinePatch = new NinePatch(bm, bm.getNinePatchChunk(),
                    null);
            // The frame is drawn 3 pixels outside the image on every side, after the float edges
            // are truncated to int.
            Rect rect = new Rect((int) imgRect.left
                    - HighLighter.BOUND_CAN_PINCH_IMG,
                    (int) imgRect.top - HighLighter.BOUND_CAN_PINCH_IMG,
                    (int) imgRect.right
                            + HighLighter.BOUND_CAN_PINCH_IMG,
                    (int) imgRect.bottom
                            + HighLighter.BOUND_CAN_PINCH_IMG);
            mNinePatch.draw(c, rect);
            // In night mode the 60% black veil covers the frame and the image area together.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                c.drawRect(rect, mNightPaint);
            }
        }
    }
    @Override
    public void drawGalleryImageEffect(Canvas canvas, RectF imgRect, int pos, int all) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(0x55000000);
        // The badge is 40dp by 20dp, 10dp from the image's left and bottom edges, with 10dp
        // rounded corners.
        RectF mRect = new RectF(imgRect.left + dip10, imgRect.bottom - dip30,
                imgRect.left + dip50, imgRect.bottom - dip10);
        canvas.drawRoundRect(mRect, dip10, dip10, textPaint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(sp12);
        // pos starts at 0 while the label starts at 1, so pos 0 of 5 reads "1 / 5".
        String text = (pos + 1) + " / " + all;
        // Adding the per-character widths gives the total width of the label, which is used to
        // centre it.
        float[] widthArr = new float[text.length()];// 创建一个数组
        textPaint.getTextWidths(text, widthArr);// 获得字符占的多个宽度
        float textW = 0;// 将个数组的宽度相加，得到总长度
        for (float w : widthArr) {
            textW += w;
        }
        float textH = Math.abs(textPaint.ascent()) + textPaint.descent(); // 得到字体的总高度
        // x = left + 30dp and y around bottom - 20dp are the badge's centre, so the label is
        // centred in both directions.
        canvas.drawText(text, imgRect.left + dip30 - textW / 2, imgRect.bottom - dip20 - textH / 2 + Math.abs(textPaint.ascent()), textPaint);
    }
    @Override
    public void drawSelectRend(Canvas c, RectF markRect, RectF lineRect,
                               int lineState) {
        // Line mode underlines the selected run in the select color; rect mode fills it with the
        // translucent highlight.
        if (mSelectMode != null) {
            switch (mSelectMode) {
                case line: {
                    c.drawLine(markRect.left, lineRect.bottom, markRect.right,
                            lineRect.bottom, mPaintHighlightSelect);
                }
                break;
                case rect: {
                    c.drawRect(markRect, mPaintHighlight);
                }
                break;
            }
        }
    }

    /**
     * Draws the selection handles in vertical layout; it reads mLineInfo, so setPoints must have
     * run first.
     */
    public void drawHandVertical(Canvas c) {
        // The flags come from the last setPoints call and are tested bit by bit.
        boolean showBegin = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
        boolean showEnd = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;

        // In rect mode each handle is a circle just outside the mark, joined by a line along the
        // mark's top or bottom edge.
        if (mSelectMode == SelectMode.rect) {
            if (showBegin) {
                c.drawCircle(mLineInfo.topMarkRect.right
                                + mRadius, mLineInfo.topMarkRect.top, mRadius,
                        mPaintHighlightSelect);
                c.drawLine(mLineInfo.topMarkRect.right,
                        mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left,
                        mLineInfo.topMarkRect.top, mPaintHighlightSelect);
            }
            if (showEnd) {
                c.drawCircle(mLineInfo.bottomMarkRect.left
                                - mRadius, mLineInfo.bottomMarkRect.bottom, mRadius,
                        mPaintHighlightSelect);
                c.drawLine(mLineInfo.bottomMarkRect.left,
                        mLineInfo.bottomMarkRect.bottom,
                        mLineInfo.bottomMarkRect.right,
                        mLineInfo.bottomMarkRect.bottom, mPaintHighlightSelect);
            }
        } else {
            // In line mode each circle sits on the left edge of its line, at the top or bottom of
            // the selection.
            if (showBegin) {
                c.drawCircle(mLineInfo.topLineRect.left,
                        mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
            }
            if (showEnd) {
                c.drawCircle(mLineInfo.bottomLineRect.left,
                        mLineInfo.bottomMarkRect.bottom, mRadius,
                        mPaintHighlightSelect);
            }
        }

    }

    /**
     * Draws the selection handles for the current layout, sending vertical layouts to
     * drawHandVertical.
     */
    public void drawHand(Canvas c) {
        if (mIsVerticalLayout) {
            drawHandVertical(c);
        } else {
            boolean showBegin = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
            boolean showEnd = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;

            // The start handle is a circle one radius above the top mark's left edge, with a stem
            // down that edge; the end handle mirrors it below the bottom mark's right edge.
            if (mSelectMode == SelectMode.rect) {
                if (showBegin) {
                    c.drawCircle(mLineInfo.topMarkRect.left,
                            mLineInfo.topMarkRect.top - mRadius, mRadius,
                            mPaintHighlightSelect);
                    c.drawLine(mLineInfo.topMarkRect.left,
                            mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left,
                            mLineInfo.topMarkRect.bottom, mPaintHighlightSelect);
                }
                if (showEnd) {
                    c.drawCircle(mLineInfo.bottomMarkRect.right,
                            mLineInfo.bottomMarkRect.bottom + mRadius, mRadius,
                            mPaintHighlightSelect);
                    c.drawLine(mLineInfo.bottomMarkRect.right,
                            mLineInfo.bottomMarkRect.bottom,
                            mLineInfo.bottomMarkRect.right,
                            mLineInfo.bottomMarkRect.top, mPaintHighlightSelect);
                }
            } else {
                // Line-mode handles sit on the bottom of their lines, matching the y of the
                // underline drawn by drawSelectRend.
                if (showBegin) {
                    c.drawCircle(mLineInfo.topMarkRect.left,
                            mLineInfo.topLineRect.bottom, mRadius, mPaintHighlightSelect);
                }
                if (showEnd) {
                    c.drawCircle(mLineInfo.bottomMarkRect.right,
                            mLineInfo.bottomLineRect.bottom, mRadius,
                            mPaintHighlightSelect);
                }
            }
        }

    }

    public void drawPicture(Canvas c) {
        if (mPicture != null) {
            // save and restore keep any state the picture changes from leaking into later drawing
            // on the same canvas.
            c.save();
            mPicture.draw(c);
            c.restore();
        }
    }

    /**
     * Fills the turn-page hit areas with a faint red so they can be seen, but only after
     * setHighlightTurnPagePoints has defined them.
     */
    public void drawTurnPageArea(Canvas c) {
        Paint paint = new Paint();
        paint.setColor(0x11FF0000);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (mTurnPagePoints != null) {
            c.save();
            c.drawRect(mTurnPageAreaPrev, paint);
            c.restore();

            c.save();
            c.drawRect(mTurnPageAreaNext, paint);
            c.restore();
        }
    }

    public void drawTurnPageAreaAnim(Canvas c, boolean forwardTurn,
                                     float percent) {
        Paint paint = new Paint();
        paint.setColor(0x1100FFFF);
        // A forward turn grows the Prev area and a backward turn grows the Next area, each filling
        // from its left edge.
        if (forwardTurn) {
            mTurnPageAreaAnim.left = mTurnPageAreaPrev.left;
            mTurnPageAreaAnim.top = mTurnPageAreaPrev.top;
            // The width is scaled by percent; for example, percent 0.5 on a rect from 0 to 154
            // gives a right edge of 77.
            mTurnPageAreaAnim.right = mTurnPageAreaPrev.left
                    + (mTurnPageAreaPrev.right - mTurnPageAreaPrev.left)
                    * percent;
            mTurnPageAreaAnim.bottom = mTurnPageAreaPrev.bottom;
        } else {
            mTurnPageAreaAnim.left = mTurnPageAreaNext.left;
            mTurnPageAreaAnim.top = mTurnPageAreaNext.top;
            mTurnPageAreaAnim.right = mTurnPageAreaNext.left
                    + (mTurnPageAreaNext.right - mTurnPageAreaNext.left)
                    * percent;
            mTurnPageAreaAnim.bottom = mTurnPageAreaNext.bottom;
        }
        if (mTurnPagePoints != null) {
            c.save();
            c.drawRect(mTurnPageAreaAnim, paint);
            c.restore();
        }
    }

    /**
     * Once the handler is dropped, any callback that posts a message would dereference null, so
     * the core must stop calling back first.
     */
    public void recycle() {
        mHandler = null;
    }

    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    public void setSelectMode(SelectMode mode) {
        mSelectMode = mode;
    }

    /**
     * Both select paints are recolored using the current light percent, and the raw color is kept
     * so that a percent of 0 can restore it.
     */
    public void setSelectColor(int color) {
        mSelectColor = color;
        setPaintColorByLight(mPaintHighlightSelect, color, mColorLightPercent);
        setPaintColorByLight(mPaintHighlightDashSelect, color, mColorLightPercent);
    }

    /**
     * Reads the paint's present color, so calling it again makes no further change, since only the
     * lightness is replaced.
     */
    private static void setPaintColorByLight(Paint paint, float percent) {
        if (paint != null) {
            int color = paint.getColor();
            setPaintColorByLight(paint, color, percent);
        }
    }

    private static void setPaintColorByLight(Paint paint, int color,
                                             float percent) {
        if (paint != null) {
            paint.setColor(changeColorByLight(color, percent));
        }
    }

    /**
     * A percent of 0 or below applies the color unchanged; a positive percent replaces its
     * lightness.
     */
    private static void setDrawableColorByLight(GradientDrawable drawable,
                                                int color, float percent) {
        if (percent > 0.0f) { // 要设置亮度
            drawable.setColor(changeColorByLight(color, percent));
        } else {
            drawable.setColor(color);
        }
    }

    /**
     * The color is converted to HSL, and its lightness is replaced by the static
     * mColorLightPercent, not by the argument; the argument only decides whether to convert.
     */
    private static int changeColorByLight(int color, float percent) {
        int ret = color;
        if (percent > 0.0f) {
            float[] hsl = new float[3];
            Util.rgb2hsl(color, hsl);
            ret = Util.hsl2rgb(hsl[0], hsl[1], mColorLightPercent);
        }
        return ret;
    }

    /**
     * Scans the bookmarks in order, stops at the first one the core places on the current page,
     * and returns false for a null or empty list.
     */
    public boolean currPageIsHasBookMark() {
        boolean flg = false;
        if (mBookMarks != null) {
            for (BookMark bm : mBookMarks) {
                if (mCore.isPositionInCurPage(bm.mPositon)) {
                    flg = true;
                    break;
                }
            }
        }
        return flg;
    }

    /**
     * Every highlight and idea lookup in the draw hooks goes through this manager, so it must be
     * set before the core starts rendering marks.
     */
    public void setIdeaManager(IdeaManager ideaData) {
        mIdeaDataManager = ideaData;
    }

}
