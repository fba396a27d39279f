/*
 * Draws the circular avatar inset inside the view, then stretches a frame bitmap over the whole
 * view bounds on top. The inset and border width come from the view width on the first layout, or
 * on demand when the rect-building overrides need them. The frame starts as the default drawable.
 * For the current user, each setup call replaces it with a cached or downloaded frame from
 * AvatarFrameManager. Each download tags the view with its cache key, and a reply is applied only
 * if its key still matches the tag.
 */
package com.torbedor.iReader.uploadicon;

import resource.AppResources;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

/**
 * 头像框类
 */
public class AvatartFrameView extends CircleImageView {
    private static final float minFrameSize = 16.0F;
    private static final float maxFrameSize = 106.0F;
    protected Paint mPaint;
    protected Bitmap mFrameBitmap;
    /**
     * Set after the first sized applyBorder call so that later layouts keep the computed geometry.
     */
    private boolean borderInitialized;
    private float borderInset;
    private Rect frameRect;
    /**
     * True unless turned off by the XML attribute or the boolean constructor.
     */
    private boolean useSelfFrame = true;

    public AvatartFrameView(Context context) {
        super(context);
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads the first attribute of the avatarFrame styleable, with true as the default.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.avatarFrame, 0, 0);
        useSelfFrame = a.getBoolean(0, true);
        a.recycle();
    }

    /**
     * 当前头像是否为当前用户
     *
     * @param IsSelfFrame
     */
    public AvatartFrameView(Context context, boolean IsSelfFrame) {
        super(context);
        useSelfFrame = IsSelfFrame;
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void init() {
        super.init();
        loadDefaultFrame();
        // frameRect starts empty, so the frame draws into a zero-size rect until applySelfFrame
        // sizes it.
        frameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Runs when the view is sized and not yet set up, or whenever forced. Width 212 gives an inset
     * of 106 × 0.1509434 = 16 and a border width of 4.
     */
    private void applyBorder(boolean isForce) {
        if (!borderInitialized && hasSize() || isForce) {
            borderInset = getWidth() / 2f * 0.1509434f;
            mBorderWidth = borderInset / 4;
            mBorderColor = Color.WHITE;
            setBorderPaint();
            borderInitialized = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyBorder(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    /**
     * Runs after the avatar has drawn, so the frame covers it; a null source rect means the whole
     * bitmap.
     */
    protected void drawFrame(Canvas canvas) {
        if (mFrameBitmap != null) {
            canvas.drawBitmap(mFrameBitmap, null, frameRect, mPaint);
        }
    }

    @Override
    protected void setup(Bitmap bitmap) {
        super.setup(bitmap);
        // Each new avatar bitmap resizes the frame area and, for the current user, reloads their
        // frame.
        applySelfFrame();
    }

    /**
     * 从远程获取Bitmap，获取成功之后刷新头像框
     *
     * @param frameUrl
     */
    public void setFrame(String frameUrl) {
        // Shows the default frame at once while the remote image loads.
        loadDefaultFrame();//加载头像框默认图
        // Uses the same key formula as setSelfFrame, so both read and write the same cache entry.
        final String cacheKey = PATH.getCacheDir() +
                MD5.getMD5(frameUrl + APP.getPackageName().hashCode());
        // The tag holds the key of the latest request.
        setTag(R.id.bitmap_str_key, cacheKey);

        VolleyLoader.getInstance().get(frameUrl, cacheKey,
                new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isInvalid(response.mBitmap)) {
                            // Drops replies from earlier setFrame calls whose key no longer
                            // matches the tag.
                            if (response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                                mFrameBitmap = response.mBitmap;
                                // postInvalidate can be called from any thread, unlike invalidate.
                                postInvalidate();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        loadDefaultFrame();//加载头像框默认图
                    }
                });
    }

    @Override
    protected void generateImageRect() {
        if (hasSize()) {
            ensureBorder();
            // Shrinks the avatar by borderInset on every side, leaving an outer ring for the
            // frame. ensureBorder comes first because this can run before onLayout.
            mRect.set(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
        }
    }

    @Override
    protected void generateBorderRect() {
        if (hasSize()) {
            ensureBorder();
            // With width 212 and inset 16: the border rect is 180x180, mBorderRadius is (180 - 4)
            // / 2 = 88 and mDrawableRadius is 90.
            float doubleBorderInset = borderInset * 2;
            mBorderRect.set(0, 0, getWidth() - doubleBorderInset, getHeight() - doubleBorderInset);
            mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);
            mDrawableRect.set(0, 0, getWidth() - doubleBorderInset, getHeight() - doubleBorderInset);
            mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
        }
    }

    /**
     * 设置头像框的绘制区域，如果是当前用户则加载其头像框
     */
    private void applySelfFrame() {
        // Before layout the width is 0, so nothing is sized or loaded.
        if (hasSize()) {
            frameRect.set(0, 0, getWidth(), getHeight());
            if (useSelfFrame) {
                setSelfFrame();
            }
        }
    }

    /**
     * If the manager has usable frame data, a frame already cached under the shared key is
     * assigned, then setFrame requests the URL through VolleyLoader. Otherwise the default frame
     * is used.
     */
    public void setSelfFrame() {
        AvatarFrameData avatarFrameData = AvatarFrameManager.getInstance().getFrameData();
        if (avatarFrameData != null && avatarFrameData.isAvailable()) {
            final String cacheKey = PATH.getCacheDir() +
                    MD5.getMD5(avatarFrameData.avatarIcon + APP.getPackageName().hashCode());
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), cacheKey);
            if (bitmap != null) {
                mFrameBitmap = bitmap;
            }
            setFrame(avatarFrameData.avatarIcon);
        } else {
            loadDefaultFrame();//加载头像框默认图
        }
    }


    /**
     * 加载头像框默认图
     */
    private void loadDefaultFrame() {
        // Loads the bundled default drawable through VolleyLoader and asks for a redraw.
        mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
        postInvalidate();
    }

    private void ensureBorder() {
        // A zero inset means applyBorder has not yet produced a value; with width still 0 it stays
        // 0, so this check repeats on later calls.
        if (borderInset == 0) {
            applyBorder(true);
        }
    }

    /**
     * 头像框不需要绘制边框，直接返回false
     */
    @Override
    protected boolean shouldDrawBorder() {
        return false;
    }

    private boolean hasSize() {
        // Only the width is checked; height is assumed to follow.
        return getWidth() != 0;
    }
}
