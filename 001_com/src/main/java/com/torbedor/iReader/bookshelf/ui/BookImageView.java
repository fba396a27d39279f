/*
 * Renders one bookshelf grid cell: either a single large book cover, or a folder holding up to
 * four small covers in a 2x2 grid with a name label, a selected-count badge and a push badge. The
 * first onMeasure that sees a positive width fixes the shared static geometry, and every instance
 * then draws in cover-local coordinates after shifting down by getOffsetY. setCover takes a
 * ShelfBook from folderBooks and builds a BookCoverDrawable for one slot through bindCover.
 * loadCover then uses a cached bitmap or falls back to an async Volley load, and async results
 * fade in through DrawableInterpolateAnimation. Three Animation subclasses interpolate cover
 * positions, scale and the background rectangle and colour between start and end fields, which the
 * matching set...AnimArgs method must fill before the animation starts.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class BookImageView extends ImageView {

    /**
     * Number of covers drawCoversByCount draws during the fold animation, set through
     * setBookCounts and kept apart from folderBooks.size(); values outside 1 to 4 draw no inner
     * covers at all.
     */
    protected int bookCount;

    /**
     * Static and mutable, so changing it changes the addBook and addBookToFront limit for every
     * instance at once.
     */
    public static int maxFolderBooks = 4; // 文件夹最大包含的书籍本数

    /**  封面预留位置的定义 */
    public final static int FOLDER_POSITION = 10;
    /**
     * Slot ids 0 to 3 also serve as indices into folderBooks, while FOLDER_POSITION marks the
     * single large cover, which reads folderBooks at INITIAL_INDEX and uses entry 0 of
     * interpolatedTimes.
     */
    public final static int POSITION_TOP_LEFT = 0;
    public final static int POSITION_TOP_RIGHT = 1;
    public final static int POSITION_BOTTOM_LEFT = 2;
    public final static int POSITION_BOTTOM_RIGHT = 3;
    public static final int INITIAL_INDEX = 0;

    /**
     * These sizes are converted from dp once, when the class is first loaded, through the
     * application context, so that context must exist by then. TOP_MARGIN is the strip above the
     * cover that onDraw skips by translating by baseOffsetY.
     */
    public static int TOP_MARGIN = Util.dipToPixelRounded(APP.getAppContext(), 20);
    /** 封面两侧阴影的宽度 */
    public static final  int SHADER_SIDE_WIDTH = Util.dipToPixelRounded(APP.getAppContext(), 5);
    public static final  int SHADER_TOP_HEIGHT = Util.dipToPixelRounded(APP.getAppContext(), 5);
    public static final  int SHADER_BOTTOM_HEIGHT = Util.dipToPixelRounded(APP.getAppContext(), 10);
    public static final  int LEFT_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 10); //左边padding大小
    public static final  int RIGHT_PADDING = LEFT_PADDING;
    public static final  int TOP_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 10);
    public static final  int BOTTOM_PADDING = TOP_PADDING;
    /**
     * Distance the background rectangle grows or shrinks on each side in the enlarge and reduce
     * background animations.
     */
    public static final int ANIM_OFFSET = Util.dipToPixelRounded(APP.getAppContext(), 5);
    public static final  int INNER_LEFT_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 6); //小图左边padding大小
    public static final  int INNER_RIGHT_PADDING = INNER_LEFT_PADDING;
    /**
     * Vertical offset that centres the 2x2 grid inside the large cover; it holds
     * INNER_LEFT_PADDING only until onMeasure computes the real value, and a copy is kept in
     * innerTopOffsetBackup.
     */
    public static int innerTopOffset = INNER_LEFT_PADDING;
    public static int innerTopOffsetBackup = INNER_LEFT_PADDING;
    public static final  int INNER_GAP = Util.dipToPixelRounded(APP.getAppContext(), 5);
    public static final  int INNER_VERTICAL_GAP = INNER_GAP;
    public static final  int INNER_SPACING = Util.dipToPixelRounded(APP.getAppContext(), 2);
    /**
     * A value of -1 means not measured yet; loadCover and loadCoverAsync turn -1 into 0 before
     * asking the image loader for a size.
     */
    public static int smallCoverWidth = -1;
    public static int smallCoverHeight = -1;
    public static int coverWidth = -1;
    public static int coverHeight = -1;
    public static int viewWidth = -1;
    public static int viewHeight = -1;
    public static int viewCenterX = -1;
    public static int smallCoverCenterX = -1;

    /**
     * Ratio of small to large cover width, recomputed in onMeasure; setSingleBookAnimArgs uses it
     * as the end scale so the single cover shrinks to exactly one grid cell.
     */
    public static float coverRatio = 0.4022f;

    /**
     * Also works as the measured-once flag: onMeasure rebuilds the shared geometry only while this
     * is still -1.
     */
    public static int bottomY = -1; //整个item的底边位置
    public static int folderCenterY = -1; //封面文件夹中间的位置
    public static int unusedCenterY = -1;
    /**
     * Edit-mode hit zone in the top-right corner for selecting a whole folder; onDraw rebuilds it
     * on every frame from the measured width.
     */
    private Rect folderRect;
    private Rect coverRect;
    protected RectF rectF;
    /**
     * Loaded in init; ensureShaderBitmaps reloads the four shadow bitmaps if any came back null,
     * but it does not reload folderBgBitmap.
     */
    private Bitmap shaderLeftBitmap, shaderRightBitmap, shaderTopBitmap, shaderBottomBitmap, folderBgBitmap;
    protected Paint paint;
    public static int smallCenterYBackup = -1;
    public static int baseOffsetY = -1;

    /**
     * Positions of the single cover and the four small covers (suffixes 1 to 4 run top-left,
     * top-right, bottom-left, bottom-right); each animation frame sets current = start + (end -
     * start) * progress.
     */
    protected float singleStartLeft = 0, foldStartLeft1 = 0,
            foldStartLeft2 = 0, foldStartLeft3 = 0, foldStartLeft4 = 0;
    protected float singleStartTop = 0, foldStartTop1 = 0,
            foldStartTop2 = 0, foldStartTop3 = 0, foldStartTop4 = 0;

    protected float singleEndLeft = 0, foldEndLeft1 = 0,
            foldEndLeft2 = 0, foldEndLeft3 = 0, foldEndLeft4 = 0;
    protected float singleEndTop = 0, foldEndTop1 = 0,
            foldEndTop2 = 0, foldEndTop3 = 0, foldEndTop4 = 0;

    protected float singleCurrentLeft = 0, foldCurrentLeft1 = 0,
            foldCurrentLeft2 = 0, foldCurrentLeft3 = 0, foldCurrentLeft4 = 0;
    protected float singleCurrentTop = 0, foldCurrentTop1 = 0,
            foldCurrentTop2 = 0, foldCurrentTop3 = 0, foldCurrentTop4 = 0;

    /**
     * isSingleBookMode picks drawSingleBookAnim, which follows TransAnimation state, over the
     * static drawSingleBook; showBackground draws the animated rectangle; drawInnerCovers picks
     * the animated fold layout over the fixed 2x2 layout.
     */
    public boolean isSingleBookMode, showBackground, drawInnerCovers;

    /**
     * A value above zero shows the push badge; setPushFolderBookCount always sets this together
     * with pushCountDrawable and later clears both together, so drawPushCount can rely on the
     * drawable existing.
     */
    protected int pushFolderCount = 0;
    protected NumberBadgeDrawable pushCountDrawable = null;
    /**
     * getContext works in a field initializer because instance initializers run after the
     * ImageView super constructor has stored the context.
     */
    protected final int badgeWidth = Util.dipToPixelRounded(getContext(), 32);
    protected final int badgeHeight = Util.dipToPixelRounded(getContext(), 32);
    protected Rect touchRect = null;
    protected String folderName;
    protected float currentScale = 1f, startScale = 1f, endScale = 1f;

    /**
     * These start and end values read the static cover size at construction time, which may still
     * be -1; setEnlargeBgAnimArgs and setReduceBgAnimArgs overwrite all eight before a background
     * animation.
     */
    public float bgStartLeft = LEFT_PADDING, bgStartRight = LEFT_PADDING + coverWidth,
            bgStartTop = TOP_PADDING, bgStartBottom = TOP_PADDING + coverHeight;
    public float bgEndLeft = 0, bgEndRight= LEFT_PADDING + coverWidth + RIGHT_PADDING,
            bgEndTop = 0, bgEndBottom = TOP_PADDING + coverHeight + BOTTOM_PADDING;

    /**
     * Current background rectangle drawn by drawBgRect; all three animations write it, and reset
     * zeroes it.
     */
    protected float bgLeft = 0, bgRight = 0, bgTop = 0, bgBottom = 0;
    private int lightColor, darkColor;
    /**
     * Field initializers run before init(), so these copy lightColor and darkColor while both are
     * still 0; the real colours arrive through the set...AnimArgs methods or reset.
     */
    protected int fromColor = lightColor, toColor = darkColor, currentColor = lightColor;

    /**
     * Shared scratch object, reused on every frame by drawSelectIcon and drawPushCount to read
     * scaleAnim.
     */
    protected Transformation transformation = new Transformation();

    /**
     * The same three animation objects are reused; each start method only sets a new duration and
     * restarts the object.
     */
    protected BookInFoldAnimation bookInFoldAnim = new BookInFoldAnimation();
    protected TransAnimation transAnim = new TransAnimation();
    protected BgAnimation bgAnim = new BgAnimation();

    public boolean isFolder = false; //是否为文件夹
    public int coverCenterY = -1;
    public int coverHeightRemain = -1;
    public int smallCoverCenterY = -1;
    protected ShelfGrid.StartViewVisibleListener startViewVisibleListener;
    protected ShelfGrid.TransAnimationListener transAnimationListener;
    protected ShelfGrid.BgAnimationListener bgAnimationListener;

    public BookCoverDrawable topLeftCover; //左上角封面
    public BookCoverDrawable topRightCover;
    public BookCoverDrawable bottomLeftCover;
    public BookCoverDrawable bottomRightCover;
    public BookCoverDrawable singleCover; //单个封面

    protected Drawable folderBackground = null;
    private ShelfGrid.FolderSelectListener folderSelectListener;
    public boolean hasSelectedState;
    protected int selectedCount = 0;
    protected int folderBgAlpha = 64;
    public FolderDrawable classifyNameDrawable; //文件夹名称
    /**
     * Never attached to the view. drawSelectIcon and drawPushCount stamp its start time on the
     * first draw and pull a transformation on each frame. Its listener fires from inside those
     * getTransformation calls, so its callbacks only run while the view keeps drawing.
     */
    protected ScaleAnimation scaleAnim = null;
    /** 在文件夹内的书籍, 最大数量为4本 */
    protected ArrayList<ShelfBook> folderBooks = new ArrayList<ShelfBook>();
    public ImageStatus imageStatus = ImageStatus.Normal;
    public DownloadCircleDrawable selectIcon; //编辑状态下的选择图标
    /**
     * Result of the ACTION_DOWN hit test; onTouchEvent returns it for every later event, so the
     * rest of the gesture arrives only if the press began inside folderRect.
     */
    private boolean touchDown = false;
    public float interpolatedTime;
    private DrawableInterpolateAnimation drawableAnim = new DrawableInterpolateAnimation();
    /**
     * One entry per slot (0 for the single cover, 1 to 4 for the small ones). A value of -1 means
     * no fade is running for that slot; otherwise the entry is an offset added to the shared
     * progress to give that cover's alpha.
     */
    private float[] interpolatedTimes = new float[]{-1,-1,-1,-1,-1};
    /**
     * <p>功能说明: 封面显示的样式</p>
     */
    public enum ImageStatus {
        Normal, Edit, Selected
    }

    /**
     * Resolves the drawable through the application's resources rather than this view's context.
     */
    public void setFolderBackground(int resId) {
        folderBackground = IreaderApplication.getInstance().getResources().getDrawable(resId);
    }

    /**
     * 初始化颜色、画笔与阴影图片
     */
    protected void init(Context context) {

        // The colours are read here, so they become valid only after construction has reached
        // init.
        lightColor = getResources().getColor(R.color.color_fffcfcfc);
        darkColor = getResources().getColor(R.color.color_fff0f0f0);

        rectF = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lightColor);
        // Each shadow bitmap is requested from VolleyLoader by resource id; a failed lookup leaves
        // the field null until ensureShaderBitmaps retries it.
        shaderLeftBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        shaderRightBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        shaderTopBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        shaderBottomBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
        folderBgBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);
        coverRect = new Rect();
        folderRect = new Rect();
        // Extra 40dp that widens and deepens the folder selection hit zone beyond the padding.
        shadowExtra = Util.dipToPixel(getResources(), 40);
    }

    public BookImageView(Context context) {
        super(context);
        init(context);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private int shadowExtra;

    /**
     * Draws the shadows first, then the background rectangle or folder background, then the
     * covers, and finally the label and badges on top. The listener receives status 1 after every
     * frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // For example, with a measured width of 100 px, RIGHT_PADDING of 10 and shadowExtra of 40,
        // the zone runs from x = 50 to x = 100. It is kept in view coordinates because touch
        // events arrive unshifted.
        if(folderRect != null) folderRect.set(getMeasuredWidth() - RIGHT_PADDING - shadowExtra, 0, getMeasuredWidth() , TOP_MARGIN + TOP_PADDING + shadowExtra);
        // Everything below is drawn relative to the cover's top padding instead of the view top;
        // subclasses can change the shift by overriding getOffsetY.
        canvas.translate(0, getOffsetY());
        drawBackground(canvas);
        if (!isFolder) { //单本书籍
            if (showBackground) {
                drawBgRect(canvas);
            }
            // 绘制封套图像
            if (isSingleBookMode) {
                drawSingleBookAnim(canvas);
            } else {
                drawSingleBook(canvas);
            }
        } else { //文件夹
            if (showBackground) {
                drawBgRect(canvas);
            } else {
                drawFolderBg(canvas);
            }

            if (drawInnerCovers) {
                drawCoversByCount(canvas);
            } else {
                drawFourCovers(canvas);
            }
            drawClassifyName(canvas);
            drawSelectedCount(canvas);
            drawPushCount(canvas);
        }

        if (startViewVisibleListener != null) {
            startViewVisibleListener.onStatusChanged(1);
        }
    }

    /**
     * Does not call super, so ImageView's own click handling never runs from here. On release,
     * folderSelectListener gets the folder name when the release point is inside folderRect, the
     * name is non-empty and a listener is set; this check does not look at touchDown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = containsTouch((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (containsTouch((int) event.getX(), (int) event.getY()) && folderSelectListener != null && !TextUtils.isEmpty(folderName)) {
                    folderSelectListener.selectFolderBooks(folderName);
                }
                break;
            default:
                break;
        }

        return touchDown;
    }

    /**
     * Only a folder outside Normal status can be hit; single books and the Normal state always
     * return false.
     */
    public boolean containsTouch(int x, int y) {
        if (isFolder && folderRect != null && imageStatus != ImageStatus.Normal) {
            return folderRect.contains(x, y);
        }
        return false;

    }

    public void setOnFolderSelectAllListener(ShelfGrid.FolderSelectListener listener) {
        folderSelectListener = listener;
    }

    /**
     * 绘制缩放动画
     */
    public void startScaleAnimation(float fromX, float toX, float
            fromY, float toY, float fromAlpha, float toAlpha, final Runnable runnable) {

        // Each call replaces the previous ScaleAnimation and leaves it unstarted; the invalidate
        // below triggers the draw that stamps its start time. The default pivot is (0,0), so the
        // matrix is a pure scale. fromAlpha and toAlpha are not passed on.
        scaleAnim = new ScaleAnimation(fromX, toX, fromY, toY);

        scaleAnim.setDuration(200);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationStart");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LOG.E("BookShelf", "animation Repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationEnd");
                // The callback is posted rather than run directly because onAnimationEnd fires
                // inside onDraw, and the chained callback replaces scaleAnim.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != runnable) runnable.run();
                    }
                });
            }
        });
        invalidate();
    }

    protected void drawBackground(Canvas canvas) {
        // Draws the shadow strips around the cover rectangle at (LEFT_PADDING, TOP_PADDING): the
        // left and right strips are SHADER_SIDE_WIDTH wide and cover-high, and the top strip also
        // spans both side strips.
        ensureShaderBitmaps();

        canvas.save();
        canvas.translate(LEFT_PADDING, TOP_PADDING);

        coverRect.set(-SHADER_SIDE_WIDTH, 0, 0, coverHeight);
        canvas.drawBitmap(shaderLeftBitmap, null, coverRect, null);

        coverRect.set(coverWidth, 0, coverWidth + SHADER_SIDE_WIDTH, coverHeight);
        canvas.drawBitmap(shaderRightBitmap, null, coverRect, null);

        coverRect.set(-SHADER_SIDE_WIDTH, -SHADER_TOP_HEIGHT, coverWidth + SHADER_SIDE_WIDTH, 0);
        canvas.drawBitmap(shaderTopBitmap, null, coverRect, null);

        // Because && binds tighter than ||, the bottom strip is drawn when isShaderHidden() is
        // true or when the theme is neither the default one nor a wood theme.
        if (isShaderHidden() || !ThemeManager.getInstance().isDefaultTheme() && !ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {

            coverRect.set(-SHADER_SIDE_WIDTH, coverHeight, coverWidth + SHADER_SIDE_WIDTH, coverHeight + SHADER_BOTTOM_HEIGHT);
            canvas.drawBitmap(shaderBottomBitmap, null, coverRect, null);
        }

        canvas.restore();
    }

    /**
     * Uses the application context, so it works even when the view's own context is unavailable.
     */
    private void ensureShaderBitmaps() {
        if (shaderLeftBitmap == null) {
            shaderLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_shader_left);
        }
        if (shaderRightBitmap == null) {
            shaderRightBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_shader_right);
        }
        if (shaderTopBitmap == null) {
            shaderTopBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_shader_top);
        }
        if (shaderBottomBitmap == null) {
            shaderBottomBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),R.drawable.bookshelf_shader_bottom);
        }
    }

    /**
     * The current imageStatus is pushed to the drawable before each draw, so a status change shows
     * on the next frame without a rebind.
     */
    protected void drawSingleBook(Canvas canvas) {
        if (singleCover != null) {
            canvas.save();
            canvas.translate(LEFT_PADDING, TOP_PADDING);
            singleCover.setImageStatus(imageStatus);
            singleCover.draw(canvas);
            canvas.restore();
        }

        if (imageStatus == ImageStatus.Edit) { //处于编辑状态
            drawSelectIcon(canvas ,R.drawable.bookshelf_edit_selected);

        } else if (imageStatus == ImageStatus.Selected) {
            drawSelectIcon(canvas, R.drawable.bookshelf_edit_unselected);
        }
    }

    /**
     * 绘制选择图标, 并绘制缩放动画
     */
    protected void drawSelectIcon(Canvas canvas, int res) {
        // Created lazily and reused. The colour filter is reapplied on every call so a theme
        // change shows on the next draw. The translation makes four fifths of the icon overlap the
        // cover's right edge and one fifth stick above its top; with ICON_WIDTH 40 the icon starts
        // at coverWidth - 32 + LEFT_PADDING.
        if(selectIcon == null) {
            selectIcon = new DownloadCircleDrawable();
        }
        selectIcon.setColorFilter(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);
        canvas.save();
        canvas.translate(coverWidth - DownloadCircleDrawable.ICON_WIDTH * 4 / 5
                + LEFT_PADDING, TOP_PADDING - DownloadCircleDrawable.ICON_HEIGHT / 5);

        // Only the centre of the current bounds is kept; the new size always comes from ICON_WIDTH
        // and ICON_HEIGHT times the scale, so frames that follow each other do not compound the
        // shrink.
        Rect originRect = new Rect(selectIcon.getBounds());
        final long duration = AnimationUtils.currentAnimationTimeMillis();
        // After the animation ends without fillAfter, this block is skipped and the icon keeps the
        // bounds from its last animated frame.
        if (scaleAnim != null && (!scaleAnim.hasEnded() || scaleAnim.getFillAfter())) {
            if (!scaleAnim.hasStarted()) {
                scaleAnim.setStartTime(duration);
            }
            // Mapping the point (1,1) through the pure scale matrix gives the x and y factors;
            // halfway through a 0 to 1.3 scale the factor is 0.65, so a 40 px icon is drawn 26 px
            // wide.
            float [] scaleRate = {1, 1};
            scaleAnim.getTransformation(duration, transformation);
            transformation.getMatrix().mapPoints(scaleRate);
//                缩放后的宽度
            int drawWidth = Math.round(DownloadCircleDrawable.ICON_WIDTH * scaleRate[0]);
//                缩放后的高度
            int drawHeight = Math.round(DownloadCircleDrawable.ICON_HEIGHT * scaleRate[1]);

            LOG.E("BookImageView", "new With : " + drawWidth + "newHeight :　" + drawHeight);
            int centerX = originRect.centerX();
            int centerY = originRect.centerY();
//          重新设置矩形坐标，实现动画一样
            originRect.set(centerX - drawWidth / 2, centerY - drawHeight / 2, centerX + drawWidth / 2, centerY + drawHeight / 2);
            // Requests another frame so the animation keeps stepping until it ends.
            invalidate();
        }

        selectIcon.setBounds(originRect);
        selectIcon.drawIcon(canvas, res);
        canvas.restore();

    }

    /**
     * Badge bounds are centred on the origin because drawPushCount translates to the cover centre
     * first. The text is "+N" below 100 and "99+" from 100 up, so 5 shows "+5" and 120 shows
     * "99+". The badge then scales 0 to 1.3 and back to 1, 200 ms per stage, and is cleared 300 ms
     * later before the callback runs.
     */
    public void setPushFolderBookCount(int count, final Runnable runnable) {
        pushFolderCount = count;
        int width = badgeWidth >> 1;
        pushCountDrawable = new NumberBadgeDrawable(getContext(), false, R.drawable.bookshelf__folder_grid_view__num_background, Util.sp2px(getContext(), 15));
        pushCountDrawable.setBounds(-width, -width, width, width);
        String countStr = count < 100 ? "+" + count : "99+";
        pushCountDrawable.setText( countStr);
   		startScaleAnimation(0, 1.3f, 0, 1.3f, 255.0f, 255.0f, new Runnable() {
			@Override
			public void run() {
				// The second stage starts only after the first stage's end callback, which needs
				// the first stage to be stepped by drawing, so the whole sequence moves only while
				// the folder is being drawn.
				startScaleAnimation(1.3f, 1, 1.3f, 1, 255, 255, new Runnable() {
					@Override
					public void run() {
						BookImageView.this.postDelayed(new Runnable() {

							@Override
							public void run() {
								pushFolderCount = 0;
								pushCountDrawable = null;
								invalidate();
								if (null != runnable) {
									runnable.run();
								}
							}
						}, 300);
					}
				});
			}
		});
    }

    /**
     * Scaling works as in drawSelectIcon, except that the base size is badgeWidth by badgeHeight
     * and the drawing is anchored at the centre of the large cover.
     */
    protected void drawPushCount(Canvas canvas) {
        if (isFolder) {
            if (pushFolderCount > 0) {
                canvas.save();
                Rect originRect = new Rect(pushCountDrawable.getBounds());
                int centerX = (coverWidth >> 1) + LEFT_PADDING;
                int centerY = (coverHeight >> 1) + TOP_PADDING;
                canvas.translate(centerX, centerY);

                long duration = AnimationUtils.currentAnimationTimeMillis();
                if (scaleAnim != null && (!scaleAnim.hasEnded() || scaleAnim.getFillAfter())) {
                    if (!scaleAnim.hasStarted()) {
                        scaleAnim.setStartTime(duration);
                    }
                    float scaleRate[] = {1, 1};

                    scaleAnim.getTransformation(duration, transformation);
                    transformation.getMatrix().mapPoints(scaleRate);
                    int drawWidth = Math.round(badgeWidth * scaleRate[0]);
                    int drawHeight = Math.round(badgeHeight * scaleRate[1]);

                    LOG.E("BookImageView", "new With : " + drawWidth + "newHeight :　" + drawHeight);
                    centerX = originRect.centerX();
                    centerY = originRect.centerY();
                    originRect.set(centerX - drawWidth / 2, centerX - drawHeight / 2, centerX + drawWidth / 2, centerX + drawHeight / 2);
                    invalidate();
                }

                pushCountDrawable.setBounds(originRect);
                pushCountDrawable.draw(canvas);
                canvas.restore();
            }
        }

    }

        /**
         * Fixed 2x2 layout: the second column starts smallCoverWidth + INNER_GAP right of the
         * first, and the second row adds INNER_SPACING beyond the vertical gap used in the
         * onMeasure centring. Each cover takes imageStatus before drawing.
         */
        protected void drawFourCovers(Canvas canvas) {
        canvas.save();

        if (topLeftCover != null) {
            canvas.save();
            canvas.translate(INNER_LEFT_PADDING + LEFT_PADDING, TOP_PADDING + innerTopOffset + 0);
            topLeftCover.setImageStatus(imageStatus);
            topLeftCover.draw(canvas);
            canvas.restore();
        }

        if (topRightCover != null) {
            canvas.save();
            canvas.translate(INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP, TOP_PADDING + innerTopOffset + 0);
            topRightCover.setImageStatus(imageStatus);
            topRightCover.draw(canvas);
            canvas.restore();
        }

        if (bottomLeftCover != null) {
            canvas.save();
            canvas.translate(INNER_LEFT_PADDING + LEFT_PADDING, TOP_PADDING + innerTopOffset + smallCoverHeight + INNER_VERTICAL_GAP + 0 + INNER_SPACING);
            bottomLeftCover.setImageStatus(imageStatus);
            bottomLeftCover.draw(canvas);
            canvas.restore();
        }

        if (bottomRightCover != null) {
            canvas.save();
            canvas.translate(INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP, TOP_PADDING + innerTopOffset + smallCoverHeight + INNER_VERTICAL_GAP + 0 + INNER_SPACING);
            bottomRightCover.setImageStatus(imageStatus);
            bottomRightCover.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    /**
     * The folder background bitmap is stretched to the whole cover rectangle at the padding
     * offset.
     */
    protected void drawFolderBg(Canvas canvas) {
        canvas.save();
        canvas.translate(LEFT_PADDING, TOP_PADDING);
        rectF.set(0, 0, coverWidth, coverHeight);
        canvas.drawBitmap(folderBgBitmap, null, rectF, null);
        canvas.restore();
    }

    /**
     * Because the canvas is already shifted by TOP_MARGIN, bottomY - TOP_MARGIN - BOTTOM_PADDING
     * equals TOP_PADDING + coverHeight, the cover's bottom edge. Subtracting LARGE_PADDING places
     * the label in the last LARGE_PADDING pixels inside the cover.
     */
    protected void drawClassifyName(Canvas canvas) {
        if (classifyNameDrawable != null) {
            canvas.save();
            canvas.translate(LEFT_PADDING, bottomY - TOP_MARGIN - BOTTOM_PADDING - FolderDrawable.LARGE_PADDING);
            classifyNameDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * With a selection, an ICON_WIDTH-square number badge shows the count ("99+" from 100 up) at
     * the same anchor as the select icon. With none, Edit status shows the select icon instead.
     * The badge translation is not undone here, so later drawing in the same onDraw sees the
     * shifted origin.
     */
    protected void drawSelectedCount(Canvas canvas) {
        if (!isFolder) {
            return;
        }

        if (selectedCount > 0) {
            int width = DownloadCircleDrawable.ICON_WIDTH;
            NumberBadgeDrawable countDrawable = new NumberBadgeDrawable(getContext(), false);
            countDrawable.setBounds(0, 0, width, width);
            String countStr = selectedCount < 100 ? selectedCount + "" : "99+";
            countDrawable.setText("" + countStr);
            canvas.translate(coverWidth - width * 4 / 5 + LEFT_PADDING, TOP_PADDING - width / 5);
            countDrawable.draw(canvas);
        } else {
            if (imageStatus == ImageStatus.Edit) { //处于编辑状态
                drawSelectIcon(canvas, R.drawable.bookshelf_edit_selected);
            }
        }

    }

    /**
     * The float bounds are truncated to whole pixels before drawing, and the fill colour is the
     * value the running animation last computed.
     */
    protected void drawBgRect(Canvas canvas) {
        rectF.set((int) bgLeft, (int) bgTop, (int) bgRight, (int) bgBottom);
        paint.setColor(currentColor);
        canvas.drawRect(rectF, paint);
    }

    /**
     * Each case builds on the smaller one, so the count decides how many of the four animated
     * covers appear.
     */
    protected void drawCoversByCount(Canvas canvas) {
        switch (bookCount) {
            case 1:
                drawTopLeft(canvas);
                break;
            case 2:
                drawTwoCovers(canvas);
                break;
            case 3:
                drawThreeCovers(canvas);
                break;
            case 4:
                drawAllCovers(canvas);
                break;
        }
    }

    /**
     * Translating before scaling makes the scale pivot on the cover's top-left at its current
     * position; at the end scale of coverRatio the cover exactly fills the top-right cell at
     * singleEndLeft, singleEndTop.
     */
    protected void drawSingleBookAnim(Canvas canvas) {
        if (singleCover != null) {
            canvas.save();
            canvas.translate(singleCurrentLeft, singleCurrentTop);
            canvas.scale(currentScale, currentScale);
            singleCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Uses the fold animation's current position rather than the fixed grid spot, and does not
     * push imageStatus to the drawable.
     */
    protected void drawTopLeft(Canvas canvas) {
        if (topLeftCover != null) {
            canvas.save();
            canvas.translate(foldCurrentLeft1, foldCurrentTop1);
            topLeftCover.draw(canvas);
            canvas.restore();
        }
    }

    protected void drawTwoCovers(Canvas canvas) {
        drawTopLeft(canvas);

        if (topRightCover != null) {
            canvas.save();
            canvas.translate(foldCurrentLeft2, foldCurrentTop2);
            topRightCover.draw(canvas);
            canvas.restore();
        }
    }

    protected void drawThreeCovers(Canvas canvas) {
        drawTwoCovers(canvas);

        if (bottomLeftCover != null) {
            canvas.save();
            canvas.translate(foldCurrentLeft3, foldCurrentTop3);
            bottomLeftCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The clip limits the fourth cover, which slides right toward viewWidth, to the region from
     * its own cell to the inner right padding, so it appears to slide out under the folder edge
     * instead of past it.
     */
    protected void drawAllCovers(Canvas canvas) {
        drawThreeCovers(canvas);

        if (bottomRightCover != null) {
            canvas.save();
            canvas.clipRect(INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP, TOP_PADDING + innerTopOffset + smallCoverHeight + INNER_VERTICAL_GAP, viewWidth - RIGHT_PADDING - INNER_RIGHT_PADDING, viewHeight);
            canvas.translate(foldCurrentLeft4, foldCurrentTop4);
            bottomRightCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Only the first call that sees a positive width while bottomY is still -1 computes the static
     * geometry, so views measured later at another width reuse the first values; the other branch
     * only refreshes per-instance fields from those statics. The height spec is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0 && bottomY == -1) {
            // Worked example with 10 px paddings, 6 px inner paddings and a 5 px gap: width 120
            // gives coverWidth 100 and coverHeight 133; smallCoverWidth = (100 - 6 - 6 - 5) >> 1 =
            // 41 and smallCoverHeight 54; innerTopOffset = (133 - 108 - 5) >> 1 = 10; coverRatio =
            // 0.41.
            coverWidth = width - LEFT_PADDING - RIGHT_PADDING;
            coverHeight = coverWidth * 4 / 3;

            smallCoverWidth = (coverWidth - INNER_LEFT_PADDING - INNER_RIGHT_PADDING - INNER_GAP) >> 1;
            smallCoverHeight = smallCoverWidth * 4 / 3;
            innerTopOffset = (coverHeight - (smallCoverHeight << 1) - INNER_VERTICAL_GAP) >> 1;
            innerTopOffsetBackup = innerTopOffset;
            baseOffsetY = TOP_MARGIN;
            coverCenterY = TOP_MARGIN + TOP_PADDING + (coverHeight >> 1);
            folderCenterY = coverCenterY;
            viewCenterX = width >> 1;
            coverRatio = (float) smallCoverWidth / coverWidth;

            // With a 20 px TOP_MARGIN, the example gives 20 + 10 + 10 + 133 = 173, which is also
            // stored in bottomY and so ends the measured-once state.
            viewHeight = TOP_MARGIN + TOP_PADDING + BOTTOM_PADDING + coverHeight ;
            bottomY = viewHeight;
            viewWidth = width;
            coverHeightRemain = viewHeight - coverCenterY;
            smallCoverCenterX = LEFT_PADDING + INNER_LEFT_PADDING + (smallCoverWidth >> 1);
            smallCoverCenterY = TOP_PADDING + innerTopOffset + TOP_MARGIN + (smallCoverHeight >> 1);
            smallCenterYBackup = smallCoverCenterY;
            // The cover as it appears on screen after the offset, in view coordinates;
            // isTouchInArea tests against it.
            touchRect = new Rect(LEFT_PADDING, TOP_MARGIN + TOP_PADDING, viewWidth - RIGHT_PADDING, viewHeight - BOTTOM_PADDING);
        } else {
            coverCenterY = TOP_MARGIN + TOP_PADDING + (coverHeight >> 1);
            viewHeight = TOP_MARGIN  + TOP_PADDING + BOTTOM_PADDING + coverHeight;
            coverHeightRemain = viewHeight - coverCenterY;
            smallCoverCenterY = TOP_PADDING + innerTopOffset + TOP_MARGIN + (smallCoverHeight >> 1);
            touchRect = new Rect(LEFT_PADDING, TOP_MARGIN + TOP_PADDING, viewWidth - RIGHT_PADDING, viewHeight - BOTTOM_PADDING);
        }
        // Drawables created before the first measure were laid out with -1 sizes; this call gives
        // them real bounds.
        layoutCovers();

        setMeasuredDimension(width, viewHeight);
    }

    /**
     * Every slot that exists is resized to the current static cover sizes, and the label bounds
     * are matched to the cover width.
     */
    protected void layoutCovers() {
        if (singleCover != null) {
            singleCover.layoutBounds(0, 0, coverWidth, coverHeight);
        }

        if (topLeftCover != null) {
            topLeftCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
        }

        if (topRightCover != null) {
            topRightCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
        }

        if (bottomLeftCover != null) {
            bottomLeftCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
        }

        if (bottomRightCover != null) {
            bottomRightCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
        }

        if (classifyNameDrawable != null) {
            classifyNameDrawable.setBounds(0, 0, coverWidth, FolderDrawable.LARGE_PADDING);
        }

    }

    /**
     * 封套书籍动态效果
     */
    public void startBookInFoldAnimation(long duration) {
        // Only the duration is set here, so setBookInFoldAnimArgs and one of the background
        // argument setters must run first or the animation interpolates stale values.
        // View.startAnimation replaces whatever animation was running on this view, including a
        // cover fade.
        bookInFoldAnim.setDuration(duration);
        this.startAnimation(bookInFoldAnim);
    }

    /**
     * setSingleBookAnimArgs and a background argument setter supply the values this interpolates.
     */
    public void startTransAnimation(long duration) {
        transAnim.setDuration(duration);
        this.startAnimation(transAnim);
    }

    /**
     * Needs setEnlargeBgAnimArgs or setReduceBgAnimArgs first.
     */
    public void startBgAnimation(long duration) {
        bgAnim.setDuration(duration);
        this.startAnimation(bgAnim);
    }

    /**
     * 绑定封面
     */
    public void setCover(Context context, int position, Bitmap defaultCover
            , String coverPath, boolean isUpdate, boolean isCoverFlow, boolean isOnline, boolean isPlayVoice) {
        // The slot must already be filled through addBook or addBookToFront, because getBookHolder
        // returns null past the list end and the holder is used at once. FOLDER_POSITION reads the
        // first book; the other slot ids index folderBooks directly.
        ShelfBook holder;
        if (position == FOLDER_POSITION) {
            holder = getBookHolder(INITIAL_INDEX);
        } else {
            holder = getBookHolder(position);
        }
        holder.bookSource = holder.bookDetail.bookSource;
        holder.shortName = coverPath;
        // Both checks are skipped for bookId 0, which is also what the bindCover call passes as
        // the local-book flag.
        boolean isLimitFree = (holder.bookId != 0 && FreeLimitManager.getInstance().isInFreeTime(String.valueOf(holder.bookId)));
        // 非限免的临时书籍不显示该标记
        boolean tempAsset = (holder.bookId != 0 && TempAssetManager.getInstance().isWithinDeadline(String.valueOf(holder.bookId)));
        if (!isLimitFree && tempAsset) {
            holder.isChanged = false;
        }
        // The arguments line up by position, not by name: isOnline fills bindCover's update,
        // holder.flag its bookEditType, resourceName its smallPicUrl, isChanged its
        // isShelfRecommend and isNew its isPriceRemind, while the free-limit flag is isLimitFree
        // || tempAsset.
        bindCover(context, position, holder.bookName, holder.uuid, defaultCover, holder.bookDetail,
                isCoverFlow, isOnline, holder.flag, holder.bookType, holder.sourceType, holder.readerType
                , holder.resourceName, holder.isChanged, isPlayVoice, holder.bookId == 0, (isLimitFree || tempAsset), holder.isNew);
        // An exposure event is reported every time a new book is bound, so rebinding the same cell
        // reports again.
        if (holder.isNew) {
            PageEventReporter.showBookshelfExpose(holder.bookId + "", holder.bookName);
        }
        // Runs after bindCover so setCoverBitmap finds the freshly created drawable for this slot.
        loadCover(holder, position);
    }

    /**
     * Finds the first book whose uuid equals bookPath and stores the new cover path on it, so
     * later async responses keyed by that path pass loadCoverAsync's check. With one book the
     * single cover slot is targeted, otherwise slot i. Returns true on a uuid match even when the
     * slot has no drawable yet, and false for an empty path.
     */
    public boolean updateCoverPath(String bookPath, String coverPath) {
        boolean hasCover = false;
        if (StringUtil.isEmpty(bookPath)) {
            return hasCover;
        }
        int count = getBookCount();
        for (int i = 0; i < count; i++) {
            ShelfBook holder = getBookHolder(i);
            LOG.I("LOF", "holder.mBookPath:" + holder.uuid + " bookPath:" + bookPath);
            int pos = count == 1 ? FOLDER_POSITION : i;
            if (holder.uuid.equals(bookPath)) {
                holder.shortName = coverPath;
                BookCoverDrawable drawable = getCoverAt(pos);
                if (drawable != null) {
                    // The bitmap is requested at the large cover size even when the target is a
                    // small slot.
                    drawable.setCoverBitmap(VolleyLoader.getInstance().get(coverPath, coverWidth, coverHeight));
                    ViewCompat.postInvalidateOnAnimation(this);
                }
                return true;
            }
        }
        return hasCover;
    }

    /**
     * Builds a new drawable for the slot every time, dropping any earlier one. Small slots get
     * folder mode and the fixed coverWidth 35 and coverHeight 48 fields. Every slot is laid out at
     * the current static size, which onMeasure corrects later if it is still -1. Unknown positions
     * create nothing.
     */
    protected void bindCover(Context context, int coverPos
            , String title, String url, Bitmap bmpDefault, BookStatus bookDetail, boolean isCoverflow
            , boolean update, byte bookEditType, int bookType, int sourceType, int readerType
            , String smallPicUrl, boolean isShelfRecommend, boolean isPlayVoice, boolean isLocalBook, boolean isFreeLimit, boolean isPriceRemind) {
        switch (coverPos) {
            case FOLDER_POSITION:
                singleCover = new BookCoverDrawable(context, title, url, bmpDefault,
                        bookDetail, isCoverflow, update, bookEditType, bookType
                        , sourceType, readerType, smallPicUrl, isLocalBook);
                singleCover.setFolderMode(false);
                singleCover.setLimitFree(isFreeLimit);
                singleCover.setShelfRecommend(isShelfRecommend);
                singleCover.setPriceRemind(isPriceRemind);
                singleCover.layoutBounds(0, 0, coverWidth, coverHeight);
                singleCover.startVoice(isPlayVoice, this);
                break;
            case POSITION_TOP_LEFT:
                topLeftCover = new BookCoverDrawable(context, title, url, bmpDefault,
                        bookDetail, isCoverflow, update, bookEditType, bookType
                        , sourceType, readerType, smallPicUrl, isLocalBook);
                topLeftCover.coverWidth = 35;
                topLeftCover.coverHeight = 48;
                topLeftCover.setFolderMode(true);
                topLeftCover.setLimitFree(isFreeLimit);
                topLeftCover.setShelfRecommend(isShelfRecommend);
                topLeftCover.setPriceRemind(isPriceRemind);
                topLeftCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
                topLeftCover.startVoice(isPlayVoice, this);
                break;
            case POSITION_TOP_RIGHT:
                topRightCover = new BookCoverDrawable(context, title, url, bmpDefault,
                        bookDetail, isCoverflow, update, bookEditType, bookType
                        , sourceType, readerType, smallPicUrl, isLocalBook);
                topRightCover.coverWidth = 35;
                topRightCover.coverHeight = 48;
                topRightCover.setFolderMode(true);
                topRightCover.setLimitFree(isFreeLimit);
                topRightCover.setShelfRecommend(isShelfRecommend);
                topRightCover.setPriceRemind(isPriceRemind);
                topRightCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
                topRightCover.startVoice(isPlayVoice, this);
                break;
            case POSITION_BOTTOM_LEFT:
                bottomLeftCover = new BookCoverDrawable(context, title, url, bmpDefault,
                        bookDetail, isCoverflow, update, bookEditType, bookType
                        , sourceType, readerType, smallPicUrl, isLocalBook);
                bottomLeftCover.coverWidth = 35;
                bottomLeftCover.coverHeight = 48;
                bottomLeftCover.setFolderMode(true);
                bottomLeftCover.setLimitFree(isFreeLimit);
                bottomLeftCover.setShelfRecommend(isShelfRecommend);
                bottomLeftCover.setPriceRemind(isPriceRemind);
                bottomLeftCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
                bottomLeftCover.startVoice(isPlayVoice, this);
                break;
            case POSITION_BOTTOM_RIGHT:
                bottomRightCover = new BookCoverDrawable(context, title, url, bmpDefault,
                        bookDetail, isCoverflow, update, bookEditType, bookType
                        , sourceType, readerType, smallPicUrl, isLocalBook);
                bottomRightCover.coverWidth = 35;
                bottomRightCover.coverHeight = 48;
                bottomRightCover.setFolderMode(true);
                bottomRightCover.setLimitFree(isFreeLimit);
                bottomRightCover.setShelfRecommend(isShelfRecommend);
                bottomRightCover.setPriceRemind(isPriceRemind);
                bottomRightCover.layoutBounds(0, 0, smallCoverWidth, smallCoverHeight);
                bottomRightCover.startVoice(isPlayVoice, this);
                break;
        }
    }

    /**
     * An empty shortName is replaced by the download path derived from the cover URL, so the cache
     * key matches what the downloader stores. bookType 13 skips the bitmap lookup and only
     * requests a redraw. A cache hit is applied without a fade; a miss goes to loadCoverAsync.
     */
    protected void loadCover(ShelfBook holder, final int position) {
        if (TextUtils.isEmpty(holder.shortName)) {
            holder.shortName = FileDownloadConfig.getDownloadFullIconPathHashCode(BookshelfSyncManager.getCoverUrl(holder.bookType, holder.bookId));
        }
        if(holder.bookType == 13) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(holder.shortName, coverWidth == -1 ? 0 : coverWidth, coverHeight == -1 ? 0 : coverHeight);
            if (!BitmapUtil.isInvalid(cover)) {
                setCoverBitmap(position, cover, false);
            } else {
                loadCoverAsync(holder, position);
            }
        }
    }

    /**
     * The holder is read again inside the callback because the view may have been rebound before
     * the response arrives; a response whose cache key no longer equals the holder's shortName is
     * dropped, so a recycled cell keeps its new book's cover. Errors are ignored and the default
     * cover stays.
     */
    protected void loadCoverAsync(ShelfBook holder, final int position) {
        VolleyLoader.getInstance().get(this, BookshelfSyncManager.getCoverUrl(holder.bookType, holder.bookId), holder.shortName, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                        if (!BitmapUtil.isInvalid(container.mBitmap)) {
                            ShelfBook holder;
                            if (position == FOLDER_POSITION) {
                                holder = getBookHolder(INITIAL_INDEX);
                            } else {
                                holder = getBookHolder(position);
                            }

                            if (container != null && container.mCacheKey != null && holder != null &&
                                    container.mCacheKey.equals(holder.shortName)) {
                                if (!BitmapUtil.isInvalid(container.mBitmap)) {
                                    setCoverBitmap(position, container.mBitmap, true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                }, coverWidth == -1 ? 0 : coverWidth, coverHeight == -1 ? 0 : coverHeight, position);
    }

    /**
     * Positions with no matching drawable change nothing, but the fade state is still updated and
     * a redraw is posted.
     */
    protected void setCoverBitmap(int position, Bitmap bitmap, boolean hasAnimation) {
        switch (position) {
            case FOLDER_POSITION:
                if (singleCover != null) {
                    singleCover.setCoverBitmap(bitmap);
                }
                break;
            case POSITION_TOP_LEFT:
                if (topLeftCover != null) {
                    topLeftCover.setCoverBitmap(bitmap);
                }
                break;
            case POSITION_TOP_RIGHT:
                if (topRightCover != null) {
                    topRightCover.setCoverBitmap(bitmap);
                }
                break;
            case POSITION_BOTTOM_LEFT:
                if (bottomLeftCover != null) {
                    bottomLeftCover.setCoverBitmap(bitmap);
                }
                break;
            case POSITION_BOTTOM_RIGHT:
                if (bottomRightCover != null) {
                    bottomRightCover.setCoverBitmap(bitmap);
                }
                break;
        }
        startCoverFade(position, hasAnimation);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Maps slots to interpolatedTimes indices: FOLDER_POSITION to 0 and slots 0 to 3 to 1 to 4.
     * Without animation the cover becomes fully opaque at once.
     */
    private void startCoverFade(int position, boolean hasAnimation) {
        switch (position) {
            case FOLDER_POSITION:
                if (singleCover != null) {
                    if (hasAnimation) {
                        startCoverAnimation(drawableAnim, 0);
                    } else {
                        singleCover.coverAlpha = 1;
                    }
                }
                break;
            case POSITION_TOP_LEFT:
                if (topLeftCover != null) {
                    if (hasAnimation) {
                        startCoverAnimation(drawableAnim, 1);
                    } else {
                        topLeftCover.coverAlpha = 1;
                    }
                }
                break;
            case POSITION_TOP_RIGHT:
                if (topRightCover != null) {
                    if (hasAnimation) {
                        startCoverAnimation(drawableAnim, 2);
                    } else {
                        topRightCover.coverAlpha = 1;
                    }
                }
                break;
            case POSITION_BOTTOM_LEFT:
                if (bottomLeftCover != null) {
                    if (hasAnimation) {
                        startCoverAnimation(drawableAnim, 3);
                    } else {
                        bottomLeftCover.coverAlpha = 1;
                    }
                }
                break;
            case POSITION_BOTTOM_RIGHT:
                if (bottomRightCover != null) {
                    if (hasAnimation) {
                        startCoverAnimation(drawableAnim, 4);
                    } else {
                        bottomRightCover.coverAlpha = 1;
                    }
                }
                break;
        }
    }

    /**
     * Each fading cover's alpha is the shared progress plus its own offset, capped at 1; for
     * example, offset 0.4 at progress 0.7 gives 1.1, which is clamped to 1.
     */
    public void setDrawableInterpolatedTime() {
        if(interpolatedTimes[0] != -1 && singleCover != null) {
            singleCover.coverAlpha = interpolatedTime + interpolatedTimes[0];
            if (singleCover.coverAlpha > 1) {
                singleCover.coverAlpha = 1;
            }
        }

        if(interpolatedTimes[1] != -1 && topLeftCover != null) {
            topLeftCover.coverAlpha = interpolatedTime + interpolatedTimes[1];
            if (topLeftCover.coverAlpha > 1) {
                topLeftCover.coverAlpha = 1;
            }
        }

        if(interpolatedTimes[2] != -1 && topRightCover != null) {
            topRightCover.coverAlpha = interpolatedTime + interpolatedTimes[2];
            if (topRightCover.coverAlpha > 1) {
                topRightCover.coverAlpha = 1;
            }
        }

        if(interpolatedTimes[3] != -1 && bottomLeftCover != null) {
            bottomLeftCover.coverAlpha = interpolatedTime + interpolatedTimes[3];
            if (bottomLeftCover.coverAlpha > 1) {
                bottomLeftCover.coverAlpha = 1;
            }
        }

        if(interpolatedTimes[4] != -1 && bottomRightCover != null) {
            bottomRightCover.coverAlpha = interpolatedTime + interpolatedTimes[4];
            if (bottomRightCover.coverAlpha > 1) {
                bottomRightCover.coverAlpha = 1;
            }
        }
    }

    /**
     * Before the shared fade restarts, each running slot's offset absorbs the current progress, so
     * that slot continues from where it was instead of dropping back. For example, slot 1 at
     * progress 0.4 gets offset 0.4; when the restarted fade reaches 0.6, slot 1 is capped at 1 and
     * the new slot sits at 0.6.
     */
    public void startCoverAnimation(Animation anim, int position) {
        for(int i = 0;i < interpolatedTimes.length;i++) {
            if(interpolatedTimes[i] != -1) {
                interpolatedTimes[i] = interpolatedTimes[i] + interpolatedTime;
            }
        }
        interpolatedTimes[position] = 0;
        if (getVisibility() == View.VISIBLE) {
            // Skipped while the view is not visible: the offset is recorded, but the alpha stays
            // where it is until another fade runs. When it does start, it replaces any fold, move
            // or background animation running on the view.
            super.startAnimation(anim);
        }
    }

    public void setmIStartViewVisibleListener(ShelfGrid.StartViewVisibleListener mIStartViewVisibleListener) {
        this.startViewVisibleListener = mIStartViewVisibleListener;
    }

    public void setmITransAnimationListener(ShelfGrid.TransAnimationListener mITransAnimationListener) {
        this.transAnimationListener = mITransAnimationListener;
    }

    public void setIBgAnimationListener(ShelfGrid.BgAnimationListener iBgAnimationListener) {
        this.bgAnimationListener = iBgAnimationListener;
    }

    /**
     * Each small cover moves one cell along the reading order: top-left to top-right, top-right to
     * bottom-left and bottom-left to bottom-right, while bottom-right slides right on its own row
     * to viewWidth, where drawAllCovers clips it. This frees the top-left cell.
     */
    public void setBookInFoldAnimArgs() {
        foldStartLeft1 = LEFT_PADDING + INNER_LEFT_PADDING;
        foldStartLeft2 = INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP;
        foldStartLeft3 = INNER_LEFT_PADDING + LEFT_PADDING;
        foldStartLeft4 = INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP;

        foldStartTop1 = TOP_PADDING + innerTopOffset;
        foldStartTop2 = TOP_PADDING + innerTopOffset;
        foldStartTop3 = TOP_PADDING + innerTopOffset + smallCoverHeight + INNER_VERTICAL_GAP;
        foldStartTop4 = TOP_PADDING + innerTopOffset + smallCoverHeight + INNER_VERTICAL_GAP;

        foldEndLeft1 = foldStartLeft2;
        foldEndLeft2 = foldStartLeft3;
        foldEndLeft3 = foldStartLeft4;
        foldEndLeft4 = viewWidth;

        foldEndTop1 = foldStartTop2;
        foldEndTop2 = foldStartTop3;
        foldEndTop3 = foldStartTop4;
        foldEndTop4 = foldStartTop4;
    }

    /**
     * The single cover travels from its full-size spot to the top-right grid cell and shrinks to
     * coverRatio, while the background colour runs from light to dark.
     */
    public void setSingleBookAnimArgs() {
        singleStartLeft = LEFT_PADDING;
        singleStartTop = TOP_PADDING;

        singleEndLeft = INNER_LEFT_PADDING + LEFT_PADDING + smallCoverWidth + INNER_GAP;
        singleEndTop = TOP_PADDING + innerTopOffset;

        startScale = 1.0f;
        endScale = coverRatio;

        fromColor = lightColor;
        toColor = darkColor;
    }

    /**
     * The background starts on the cover bounds and grows by ANIM_OFFSET on every side while
     * darkening.
     */
    public void setEnlargeBgAnimArgs() {
        bgStartLeft = LEFT_PADDING ;
        bgStartRight = LEFT_PADDING + coverWidth;
        bgStartTop = TOP_PADDING;
        bgStartBottom = TOP_PADDING + coverHeight;
        bgEndLeft = LEFT_PADDING - ANIM_OFFSET;
        bgEndRight = LEFT_PADDING + coverWidth +  ANIM_OFFSET;
        bgEndTop = TOP_PADDING - ANIM_OFFSET;
        bgEndBottom = TOP_PADDING + coverHeight + ANIM_OFFSET;

        fromColor = lightColor;
        toColor = darkColor;
    }

    /**
     * The exact reverse of setEnlargeBgAnimArgs: the rectangle shrinks back to the cover bounds
     * while the colour returns from dark to light.
     */
    public void setReduceBgAnimArgs() {
        bgStartLeft = LEFT_PADDING - ANIM_OFFSET;
        bgStartRight = LEFT_PADDING + coverWidth +  ANIM_OFFSET;
        bgStartTop = TOP_PADDING - ANIM_OFFSET;
        bgStartBottom = TOP_PADDING + coverHeight + ANIM_OFFSET;
        bgEndLeft = LEFT_PADDING ;
        bgEndRight = LEFT_PADDING + coverWidth;
        bgEndTop = TOP_PADDING;
        bgEndBottom = TOP_PADDING + coverHeight;

        fromColor = darkColor;
        toColor = lightColor;
    }


    /**
     * The drawable must not be null; its bounds are set here with the current cover width and
     * again in layoutCovers after measuring.
     */
    public void setmClassfyNameDrawable(FolderDrawable drawable) {
        classifyNameDrawable = drawable;
        drawable.setBounds(0, 0, coverWidth, FolderDrawable.LARGE_PADDING);
    }

    public void setBookCoverDrawableTopLeft(BookCoverDrawable drawable) {
        topLeftCover = drawable;
    }

    public void setBookCoverDrawableTopRight(BookCoverDrawable drawable) {
        topRightCover = drawable;
    }

    public void setBookCoverDrawableBottomLeft(BookCoverDrawable drawable) {
        bottomLeftCover = drawable;
    }

    public ImageStatus getImageStatus() {
        return imageStatus;
    }

    /**
     * <p>功能：封面图像的状态设置</p>
     */
    public void setmImageStatus(final ImageStatus imageStatus) {
        // postInvalidate is used, so the status can be set from any thread.
        this.imageStatus = imageStatus;
        postInvalidate();
    }

    /**
     * <p>功能说明: 文件夹内选择的书籍数量增加1本</p>
     */
    public void increaseSelectedCount() {
        selectedCount++;
    }

    /**
     * <p>功能：文件夹内选择的书籍数量减少1本</p>
     */
    public void decreaseSelectedCount() {
        // Clamped at zero, so extra decrements cannot make drawSelectedCount see a negative count.
        --selectedCount;
        if (selectedCount < 0) {
            selectedCount = 0;
        }
    }

    public void setFolderSelectedBookCounts(int counts) {
        selectedCount = counts;
    }

    public void setFolderName(String className) {
        this.folderName = className;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderBgAlpha(int alpha) {
        folderBgAlpha = alpha;
    }

    /**
     * <p>功能: 依据位置获取书籍</p>
     */
    public ShelfBook getBookHolder(int position) {
        // Returns null past the end of the list, but a negative position falls through to
        // ArrayList.get and throws.
        return folderBooks.size() <= position ? null : folderBooks.get(position);
    }

    /**
     * Counts the books held in folderBooks, which can differ from bookCount.
     */
    public int getBookCount() {
        return folderBooks.size();
    }

    /**
     * <p>功能: 设置在文件夹内的书籍数量</p>
     */
    public void setBookCounts(int bookCounts) {
        this.bookCount = bookCounts;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public BookCoverDrawable getSingleCover() {
        return singleCover;
    }

    /**
     * <p>功能: 添加书籍至封套内</p>
     */
    public boolean addBook(ShelfBook bookDetail) {
        // Rejects the book when the folder already holds maxFolderBooks books or when an equal
        // book is already present.
        boolean done = false;
        if (folderBooks.size() < maxFolderBooks) {
            if (!folderBooks.contains(bookDetail)) { // 避免重复添加同一本书
                folderBooks.add(bookDetail);
                done = true;
            }
        }
        return done;
    }

    /**
     * When full with a new book, the last entry is evicted and the new one goes to the front:
     * [A,B,C,D] plus E gives [E,A,B,C]. When full and already present, returns false. Below the
     * limit, the book is inserted without a duplicate check, so adding B to [A,B] gives [B,A,B].
     */
    public boolean addBookToFront(ShelfBook bookDetail) {
        boolean done = true;
        if (folderBooks.size() == maxFolderBooks && !folderBooks.contains(bookDetail)) {
            folderBooks.remove(maxFolderBooks - 1);
            folderBooks.add(0, bookDetail);
        } else if (folderBooks.size() < maxFolderBooks) {
            folderBooks.add(0, bookDetail);
        } else {
            done = false;
        }
        return done;
    }

    /**
     * 重置操作
     */
    public void reset() {
        // Clears the books, the four small covers, the background rectangle, the colours and the
        // selection and edit state; singleCover, isFolder, selectedCount and the fade offsets are
        // left as they are.
        folderBooks.clear();
        topLeftCover = null;
        topRightCover = null;
        bottomLeftCover = null;
        bottomRightCover = null;

        bgLeft = 0;
        bgRight = 0;
        bgTop = 0;
        bgBottom = 0;

        currentColor = lightColor;
        fromColor = lightColor;
        toColor = darkColor;
        hasSelectedState = false;

        showBackground = false;
        imageStatus = ImageStatus.Normal;

    }

    /**
     * Marks every slot as not fading and resets the shared progress, so the next
     * startCoverAnimation adds no leftover offset.
     */
    public void resetInterpolatedTimes() {
        for(int i = 0;i < interpolatedTimes.length;i++) {
            interpolatedTimes[i] = -1;
        }
        interpolatedTime = 0;
    }

    public void invalidateOnAnimation() {
        ViewCompat.postInvalidateOnAnimation(BookImageView.this);
    }

    /**
     * Goes through the setPressed override, so the same parent and position checks apply.
     */
    public void setDrawableColorFilter(boolean pressed) {
        setPressed(pressed);
    }

    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            clearAnimation();
        }
        if (singleCover != null) {
            singleCover.setColorFilter(null); //当视图状态发生改变的时候首先清除颜色滤镜
            if (View.INVISIBLE == visibility) {
                singleCover.pauseVoice();
            } else if (visibility == View.VISIBLE) {
                singleCover.resumeVoice();
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void setPressed(boolean pressed) {
        if (getParent() != null && getParent() instanceof AbsViewGridBookShelf) {
            AbsViewGridBookShelf view = (AbsViewGridBookShelf) getParent();
            if (singleCover != null) {
                if (view.inEditMode) {
                    singleCover.setColorFilter(null);
                }
                else {
                    if (view.downPosition == view.indexOfChild(this) + view.getFirstVisiblePosition()) {
                        if (isPressed() != pressed) {
                            if (pressed) {
                                ensurePressedFilter();
                                singleCover.setColorFilter(pressedFilter);
                            } else {
                                singleCover.setColorFilter(null);
                            }
                            singleCover.setPressed(pressed);
                            super.setPressed(pressed);
                            ViewCompat.postInvalidateOnAnimation(this);
                        }

                    }
                }
            }
        }
    }

    protected ColorMatrixColorFilter pressedFilter;

    /**
     * Built once per instance on first use; the matrix scales red, green and blue by 0.8, adds a
     * small constant to each and leaves alpha untouched.
     */
    protected final void ensurePressedFilter() {
        if (pressedFilter == null) {
            final ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(new float[]{0.8f, 0f, 0f, 0f, 0.7f,
                    0f, 0.8f, 0f, 0f, 0.7f, 0f, 0f, 0.8f, 0f, 0.7f, 0f, 0f, 0f, 1f, 0f});
            pressedFilter = new ColorMatrixColorFilter(colorMatrix);
        }
    }

    /**
     * touchRect is created in onMeasure, so this needs the view to have been measured first.
     */
    protected boolean isTouchInArea(MotionEvent me) {
        int x = (int) me.getX();
        int y = (int) me.getY();
        return getTouchRect().contains(x, y);
    }

    /**
     * Uses the same slot ids as bindCover; any other value returns null.
     */
    public BookCoverDrawable getCoverAt(int pos) {
        BookCoverDrawable drawable = null;
        switch (pos) {
            case FOLDER_POSITION:
                drawable = singleCover;
                break;
            case POSITION_TOP_LEFT:
                drawable = topLeftCover;
                break;
            case POSITION_TOP_RIGHT:
                drawable = topRightCover;
                break;
            case POSITION_BOTTOM_LEFT:
                drawable = bottomLeftCover;
                break;
            case POSITION_BOTTOM_RIGHT:
                drawable = bottomRightCover;
                break;
        }
        return drawable;
    }
    /**
     * Returns -1 before the first measure and TOP_MARGIN after it; subclasses can override it to
     * move all drawing.
     */
    protected float getOffsetY() {
        return baseOffsetY;
    }

    protected Rect getTouchRect () {
        return touchRect;
    }
 /**
  * Asks every existing cover drawable to refresh itself; empty slots are skipped.
  */
 public void updateCovers() {
        if (singleCover != null) {
            singleCover.refreshCover();
        }
     if (bottomLeftCover != null) {
         bottomLeftCover.refreshCover();
     }
     if (bottomRightCover != null) {
         bottomRightCover.refreshCover();
     }
     if (topLeftCover != null) {
         topLeftCover.refreshCover();
     }
     if (topRightCover != null) {
         topRightCover.refreshCover();
     }
    }

    /**
     * Runs when a cover fade ends and calls resumeVoice on every cover that exists.
     */
    private void resetCovers() {
        if (singleCover != null) {
            singleCover.resumeVoice();
        }
        if (bottomLeftCover != null) {
            bottomLeftCover.resumeVoice();
        }
        if (bottomRightCover != null) {
            bottomRightCover.resumeVoice();
        }
        if (topLeftCover != null) {
            topLeftCover.resumeVoice();
        }
        if (topRightCover != null) {
            topRightCover.resumeVoice();
        }
    }

    /**
     * Drives the cover fade-ins. initialize runs on every start, so the 500 ms duration and the
     * listener are reapplied each time and override any duration set elsewhere; no interpolator is
     * set, so the default one is used.
     */
    private class DrawableInterpolateAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(500);
            this.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetCovers();
                }
            });
        }



        /**
         * Stores the progress on the outer view, updates every fading cover's alpha and redraws.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.interpolatedTime = interpolatedTime;
            setDrawableInterpolatedTime();

            invalidate();
        }
    }

    /**
     * Subclasses can return true to force the bottom shadow strip in drawBackground.
     */
    protected boolean isShaderHidden() {
        return false;
    }

    /**
     * The fold animation for folders. It reports status 1 on start and 2 on end to
     * transAnimationListener, the same listener TransAnimation uses, so a listener cannot tell the
     * two apart.
     */
    protected class BookInFoldAnimation extends Animation {

        public BookInFoldAnimation() {

        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            setInterpolator(new AccelerateDecelerateInterpolator());

            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (transAnimationListener != null) {
                        transAnimationListener.onStatusChanged(1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (transAnimationListener != null) {
                        transAnimationListener.onStatusChanged(2);
                    }
                }
            });
        }

        /**
         * Interpolates the four cover positions, the background rectangle and the colour together,
         * so the background argument fields must also be set before the animation runs.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            foldCurrentLeft1 = foldStartLeft1 + (foldEndLeft1 - foldStartLeft1) * interpolatedTime;
            foldCurrentLeft2 = foldStartLeft2 + (foldEndLeft2 - foldStartLeft2) * interpolatedTime;
            foldCurrentLeft3 = foldStartLeft3 + (foldEndLeft3 - foldStartLeft3) * interpolatedTime;
            foldCurrentLeft4 = foldStartLeft4 + (foldEndLeft4 - foldStartLeft4) * interpolatedTime;

            foldCurrentTop1 = foldStartTop1 + (foldEndTop1 - foldStartTop1) * interpolatedTime;
            foldCurrentTop2 = foldStartTop2 + (foldEndTop2 - foldStartTop2) * interpolatedTime;
            foldCurrentTop3 = foldStartTop3 + (foldEndTop3 - foldStartTop3) * interpolatedTime;
            foldCurrentTop4 = foldStartTop4 + (foldEndTop4 - foldStartTop4) * interpolatedTime;

            bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft)  * interpolatedTime;
            bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            bgTop = bgStartTop + (bgEndTop - bgStartTop)  * interpolatedTime;
            bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom)  * interpolatedTime;

            // Blends fromColor toward toColor by the eased progress through Util.getColor;
            // drawBgRect paints with the result.
            currentColor = Util.getColor(interpolatedTime, fromColor, toColor);
            invalidateOnAnimation();
        }
    }

    /**
     * Moves and scales the single cover toward the top-right grid cell, with the same start and
     * end status codes as BookInFoldAnimation.
     */
    protected class TransAnimation extends Animation {

        public TransAnimation() {

        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);

            setInterpolator(new AccelerateDecelerateInterpolator());

            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (transAnimationListener != null) {
                        transAnimationListener.onStatusChanged(1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (transAnimationListener != null) {
                        transAnimationListener.onStatusChanged(2);
                    }

                }
            });
        }

        /**
         * currentScale runs linearly in eased progress from startScale to endScale;
         * drawSingleBookAnim applies it after translating to the current position.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            singleCurrentLeft = singleStartLeft + (singleEndLeft - singleStartLeft) * interpolatedTime;
            singleCurrentTop = singleStartTop + (singleEndTop - singleStartTop) * interpolatedTime;

            currentScale = startScale + (endScale - startScale) * interpolatedTime;

            bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
            bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
            bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;

            currentColor = Util.getColor(interpolatedTime, fromColor, toColor);
            invalidateOnAnimation();
        }
    }

    /**
     * Animates only the background rectangle and colour, and reports start (1) and end (2) to
     * bgAnimationListener instead of transAnimationListener.
     */
    protected class BgAnimation extends Animation {

        public BgAnimation() {

        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new AccelerateDecelerateInterpolator());

            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (bgAnimationListener != null) {
                        bgAnimationListener.onStatusChanged(1);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (bgAnimationListener != null) {
                        bgAnimationListener.onStatusChanged(2);
                    }

                }
            });
        }

        /**
         * Uses the same linear blend as the other two animations, so setEnlargeBgAnimArgs or
         * setReduceBgAnimArgs decides which direction the rectangle moves.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft)  * interpolatedTime;
            bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
            bgTop = bgStartTop + (bgEndTop - bgStartTop)  * interpolatedTime;
            bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom)  * interpolatedTime;

            currentColor = Util.getColor(interpolatedTime, fromColor, toColor);
            invalidateOnAnimation();
        }
    }
}
