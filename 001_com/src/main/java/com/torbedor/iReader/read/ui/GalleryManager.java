/*
 * Shows a book's image gallery over the reading activity, either as a swipeable strip laid over
 * the illustration's on-page rect or as a full-screen zoomable viewer with a caption bar. show()
 * gets the image paths from the reading core and inflates a GalleryRelativeLayout holding a
 * ViewPager. GalleryPagerAdaper then builds one page per image, decoding through loadScaledBitmap
 * or loadLargeBitmap with a path-plus-sample cache key. Shared fields such as isShowing,
 * galleryType, currentIndex and originRect link these steps, and show() does nothing while
 * isShowing is set, so switching modes means calling reset() first. Settled page changes are
 * written back to the core.
 */
package com.torbedor.iReader.read.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.extension.view.PinchImageView.onImageViewStateChangeListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class GalleryManager implements OnClickListener
{

    public final static int TYPE_FULL_SCREEN = 2;  // 点击展开全屏的gallery
    public final static int TYPE_FROM_RECT   = 1;  // 从一个展开的矩形中加载 gallery

    /**
     * Passed from show() to the first full-screen page only; pages built later ignore it because
     * hasOpenAnim has already been cleared.
     */
    private boolean needAnimationOnShow = true;
    /**
     * One-shot flag: reset() sets it to true, and the first PinchImageView built in full-screen
     * mode consumes it, so only that page gets the opening animation.
     */
    private boolean hasOpenAnim   = true;

    private Activity_BookBrowser_TXT        activity;
    private core readCore;
    private View                   bottomLayout;
    private TextView               bottomTitle, bottomCount, bottomIndex, bottomContent;
    private ScrollView             bottomScrollView;
    private GalleryRelativeLayout  galleryLayout;
    private Bitmap                 frameBackground;
    private ViewPager              viewPager;
    private Rect                   originRect;                // 插图在页面中的Rect, 用来动画效果放大显示
    /**
     * Gallery whose state is held here; calling show() with a different id tears down the current
     * view first.
     */
    private int                    galleryId;
    /**
     * Zero-based page being shown; the index badge and the caption bar display it plus one.
     */
    private int                    currentIndex   = 0;
    private JNIGalleryImageInfo    galleryImageInfo;
    private int                    imageCount;
    private int                    galleryType    = TYPE_FROM_RECT;
    /**
     * Guard for show(): while this is true, show() returns without doing anything, so callers must
     * reset() before reopening.
     */
    private boolean isShowing;
    private long                   lastChangeTime = 0;



    public GalleryManager(Activity_BookBrowser_TXT mActivity, core mCore)
    {
        this.activity = mActivity;
        this.readCore = mCore;
    }

    /**
     * rect is the illustration's bounds on the page. For TYPE_FROM_RECT the gallery is sized and
     * placed exactly over rect. For TYPE_FULL_SCREEN it fills the content area, but its pages
     * still read rect for their start position and scale, so rect must not be null there. If the
     * core returns no gallery info, nothing is shown.
     */
    @SuppressLint("RtlHardcoded")
    public void show(Rect rect, int type, int index, int galleryId, boolean isNeedAnimationOnShow)
    {
        // With the same id, an open gallery is left untouched by the isShowing check below; only a
        // different id forces a teardown here.
        if(galleryId != this.galleryId){
            reset();
        }
        if (isShowing)
        {
            return;
        }
        galleryImageInfo = readCore.getCurGalleryInfo(galleryId);
        if (galleryImageInfo != null)
        {
            needAnimationOnShow = isNeedAnimationOnShow;
            currentIndex = index;
            // galleryType and currentIndex must be set before bindBottomViews and the adapter run,
            // because both of them branch on these values.
            galleryType = type;
            this.galleryId = galleryId;
            originRect  = rect;
            isShowing = true;
            galleryLayout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
            viewPager = (ViewPager) galleryLayout.findViewById(R.id.gallery_viewpager);

            List<String> mImagePaths = galleryImageInfo.getGalleryImages();
            imageCount = mImagePaths.size();

            bindBottomViews(galleryLayout);

            // Thumbnail mode keeps two pages on each side of the current one built and draws its
            // own 'n / count' badge on black. Full-screen mode instead loads the frame bitmap that
            // each PinchImageView draws behind its image.
            if (galleryType == TYPE_FROM_RECT)
            {
                // 显示缩略图
                viewPager.setOffscreenPageLimit(2);
                galleryLayout.setShowIndex(true);
                galleryLayout.setIndex(index + 1, imageCount);
                galleryLayout.setBackgroundColor(Color.BLACK);
            } else
            {
                // 点击缩略图展开后的gallery
                frameBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
            }

            GalleryPagerAdaper mGalleryPagerAdaper = new GalleryPagerAdaper(mImagePaths);
            viewPager.setAdapter(mGalleryPagerAdaper);
            viewPager.setOnPageChangeListener(new OnPageChangeListener()
            {
                @Override
                public void onPageScrollStateChanged(int state)
                {
                    // The caption bar, the stored index and the page redraw are updated only once
                    // a swipe has fully settled, so a fling across several pages writes back once.
                    if (state == viewPager.SCROLL_STATE_IDLE)
                    {
                        updateBottomInfo(currentIndex);
                        readCore.setGalleryIndex(GalleryManager.this.galleryId, currentIndex);
                        readCore.onRefreshPage(false);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // Only swipes in thumbnail mode are logged as a reading event.
                    if (galleryType == TYPE_FROM_RECT)
                    {
                        BEvent.event("readingSlide");
                    }
                    // The index is updated as soon as a page is selected, so the badge shows the
                    // new number before the scroll has settled.
                    currentIndex = position;
                    galleryLayout.setIndex(currentIndex + 1, imageCount);
                    galleryLayout.postInvalidate();
                }
            });
            viewPager.setCurrentItem(index);
            FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Example: rect (40,200,680,600) gives a 640x400 gallery with margins 40 and 200; the
            // top-left gravity makes those margins act as absolute offsets.
            if (type == TYPE_FROM_RECT)
            {
                mParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
                mParams.leftMargin = rect.left;
                mParams.topMargin = rect.top;
                mParams.gravity = Gravity.LEFT | Gravity.TOP;
            }
            // Adds the gallery on top of the activity's existing content; reset() later removes it
            // from that parent.
            activity.addContentView(galleryLayout, mParams);
        }
    }

    /**
     * Refreshes the full-screen caption bar for index. It does nothing in thumbnail mode, or
     * before bindBottomViews has found the views.
     */
    @SuppressLint("SetTextI18n")
    private void updateBottomInfo(int index)
    {
        if (galleryType == TYPE_FULL_SCREEN && bottomLayout != null && galleryImageInfo != null)
        {
        	// The bar stays visible only while the page is at its starting scale, so zooming in
        	// hides it. If the page has not been built yet, its visibility is left as it was.
        	PinchImageView mPinchImageView = getPinchImageAt(index);
	        if(mPinchImageView != null){
            	if(mPinchImageView.mScaleAdjust == mPinchImageView.mStartingScale){
	        		bottomLayout.setVisibility(View.VISIBLE);
	        	}else{
	        		bottomLayout.setVisibility(View.GONE);
	        	}
	        }
            // Shown one-based: position 0 of a 5-image gallery reads '1' and ' / 5'.
            bottomIndex.setText(String.valueOf(index + 1));
            bottomCount.setText(" / " + galleryImageInfo.getGalleryImages().size());

            String mainTitle = galleryImageInfo.getGalleryMainTitles().get(currentIndex);
            String subTitle = galleryImageInfo.getGallerySubTitles().get(currentIndex);
            // When the read config's mLanguage flag is set, both titles go through
            // core.convertStrFanJian with mode 1 before they are displayed.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            {
                mainTitle = core.convertStrFanJian(mainTitle, 1);
                subTitle = core.convertStrFanJian(subTitle, 1);
            }
            // The title row appears only when both titles are present, and the scroll area then
            // shows the subtitle. Example: main 'A' with an empty sub hides the title row and
            // shows 'A' in the scroll area; if both are empty, both are hidden.
            if (TextUtils.isEmpty(mainTitle) || TextUtils.isEmpty(subTitle))
            {
                bottomTitle.setVisibility(View.GONE);
            } else
            {
                bottomTitle.setVisibility(View.VISIBLE);
                bottomTitle.setText(mainTitle);
            }

            if (TextUtils.isEmpty(subTitle))
            {
                bottomScrollView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mainTitle))
                {
                    bottomScrollView.setVisibility(View.VISIBLE);
                    bottomContent.setText(mainTitle);
                }
            } else
            {
                bottomScrollView.setVisibility(View.VISIBLE);
                bottomContent.setText(subTitle);
            }
        }
    }

    /**
     * Looks up the caption bar views only in full-screen mode, then fills them for the starting
     * page; in thumbnail mode these fields keep whatever they held before.
     */
    private void bindBottomViews(View view)
    {
        if (galleryType == TYPE_FULL_SCREEN)
        {
            bottomLayout = view.findViewById(R.id.gallery_bottom_ll);
            bottomTitle = (TextView) view.findViewById(R.id.gallery_bottom_title);
            bottomContent = (TextView) view.findViewById(R.id.gallery_bottom_content);
            bottomIndex = (TextView) view.findViewById(R.id.gallery_bottom_index);
            bottomCount = (TextView) view.findViewById(R.id.gallery_bottom_count);
            bottomScrollView = (ScrollView) view.findViewById(R.id.gallery_bottom_scrollview);
            updateBottomInfo(currentIndex);
        }
    }

    /**
     * Returns true when the key is consumed. Only the full-screen viewer consumes keys: volume and
     * search keys are swallowed while it is showing, and back or menu dismiss the current zoomable
     * page. In thumbnail mode every key returns false.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event)
    {
        boolean flag = false;
        if (galleryType == TYPE_FULL_SCREEN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_SEARCH:
                    // 音量按键
                    if (isShowing)
                    {
                        flag = true;
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    if (isShowing && viewPager != null)
                    {
                        dismissPinchImage();
                        flag = true;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                	if(isShowing && viewPager != null){
                		dismissPinchImage();
                		flag = true;
                	}
                	break;
                default:
                	break;
            }
        }
        return flag;
    }

    /**
     * Asks the visible current page to dismiss itself; the listener installed in instantiateItem
     * calls reset() when the page reports its dismissal.
     */
    private void dismissPinchImage()
    {
        PinchImageView mPinchImageView = getCurrentPinchImage();
        if (mPinchImageView != null && mPinchImageView.isShown())
        {
            mPinchImageView.dismiss();
        }
    }


    /**
     * Lets the host forward touch events to the pager; returns false when no gallery is shown.
     */
    public boolean onTouchViewPager(MotionEvent ev)
    {
        boolean result = false;
        if (viewPager != null)
        {
            result = viewPager.onTouchEvent(ev);
        }
        return result;
    }

    /**
     * True only in thumbnail mode, for a point strictly inside originRect. Points on the edge, and
     * any point in full-screen mode, return false.
     */
    public boolean isTouchInRect(MotionEvent ev)
    {
       boolean result = false;
       if(galleryType == TYPE_FROM_RECT){
    	   float x = ev.getX();
           float y = ev.getY();
           if (viewPager != null && x > originRect.left && x < originRect.right && y > originRect.top && y < originRect.bottom)
           {
               result = true;
           }
       }
       return result;
    }

    public PinchImageView getCurrentPinchImage()
    {
        return getPinchImageAt(currentIndex);
    }

    /**
     * Finds a page by its view id, which instantiateItem sets to the page position. Returns null
     * for pages the pager has not built or has destroyed, and for thumbnail pages, which are plain
     * ImageViews.
     */
    public PinchImageView getPinchImageAt(int index)
    {
        PinchImageView result = null;
        if (viewPager != null && viewPager.findViewById(index) != null)
        {
            View view = viewPager.findViewById(index);

            if (view instanceof PinchImageView)
            {
                result = (PinchImageView) view;
            }
        }
        return result;
    }

    /**
     * Clears the showing state and re-arms the opening animation for the next full-screen page.
     * The layout and pager references are dropped only when the layout has a parent; galleryId and
     * currentIndex are kept.
     */
    public void reset()
    {
    	hasOpenAnim = true;
    	frameBackground = null;
    	isShowing = false;
        if (galleryLayout != null)
        {
        	ViewParent vp = galleryLayout.getParent();
        	if(vp != null){
        		ViewGroup parent = (ViewGroup)vp;
        		parent.removeView(galleryLayout);
        		galleryLayout = null;
                viewPager = null;
        	}
        }
    }

    /**
     * In thumbnail mode, a tap on a page reopens the same gallery full screen at that page.
     * reset() has to come first because show() returns early while isShowing is true.
     */
    private void setupClickToShow(View view, final int position)
    {
        if (galleryType == TYPE_FROM_RECT)
        {
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reset();
                    show(originRect, TYPE_FULL_SCREEN, position, galleryId, true);
                }
            });
        }
    }

    /**
     * Decodes a thumbnail page sized for originRect. A bounds-only pass reads the image size,
     * calculateInSampleSize picks a sample from it, and the stream is rewound for the real decode.
     * Returns null if the stream cannot be opened or the bounds pass finds no size.
     */
    private Bitmap loadScaledBitmap(String path){
    	Bitmap bmp = null;
    	InputStream is = null;
        try
        {
            is = readCore.createResStream(path);
        } catch (IOException e)
        {
            e.printStackTrace();
            return bmp;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opt);
        if (opt.outWidth < 1 || opt.outHeight < 1)
        {
            FILE.close(is);
            return bmp;
        }

        // With no rect the requested size is 0, so the sample stays 1 and the image is decoded at
        // full resolution.
        opt.inSampleSize = calculateInSampleSize(opt, originRect == null ? 0 : originRect.width(), originRect == null ? 0 : originRect.height());
        opt.inJustDecodeBounds = false;
        if (is != null)
        {
            try
            {
                // The bounds pass has consumed the stream, and rewinding lets the same stream be
                // decoded again; a failed rewind is only logged.
                is.reset();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        // The key includes the sample, so one image cached at different scales gets separate
        // entries.
        String key = buildCachePath(path, opt.inSampleSize);
        bmp = VolleyLoader.getInstance().get(key, 0, 0);
        // 缓存中没有才重新加载
        if (BitmapUtil.isInvalid(bmp)) {
            bmp = BitmapUtil.decodeStream(is, opt);
        }
        FILE.close(is);
        // 内存缓存中有,利用新的url添加内存缓存
        VolleyLoader.getInstance().addCache(key, bmp);
        if (bmp == null)
        {
            bmp = null;
        }
        return bmp;
    }

    /**
     * Example: 'img/a.png' with sample 4 gives 'img/a.png_4'; an empty path gives an empty key.
     */
    private String buildCachePath(String oldPath, int sizeSample)
    {
        String result = "";
        result = TextUtils.isEmpty(oldPath) ? "" : oldPath + "_" + sizeSample;
        return result;
    }

    /**
     * Starts from the ratio of the picture's shorter side to the matching requested side, rounded,
     * then raises the factor until the sampled pixel count fits the requested area. Example: a
     * 2000x1000 picture for 400x300 starts at round(1000/300) = 3. Both 2,000,000/9 and
     * 2,000,000/16 exceed 120,000, while 2,000,000/25 = 80,000 fits, so the result is 5. Returns 1
     * if either requested side is 0 or the picture already fits.
     */
    private int calculateInSampleSize(BitmapFactory.Options opt, int reqWidth, int reqHeight)
    {
        final int picHeight = opt.outHeight;
        final int picWidth = opt.outWidth;
        int inSampleSize = 1;
        if (reqHeight == 0 || reqWidth == 0)
        {
            return inSampleSize;
        }

        if (picHeight > reqHeight || picWidth > reqWidth)
        {
            if (picWidth > picHeight)
            {
                inSampleSize = Math.round((float) picHeight / (float) reqHeight);

            } else
            {
                inSampleSize = Math.round((float) picWidth / (float) reqWidth);
            }

            final float totalPixels = picWidth * picHeight;
            final float totalReqPixelsCap = reqWidth * reqHeight;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
            {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }

    /**
     * Builds one page per image path, and each page's kind depends on the manager's galleryType
     * when it is created. A page is the view object itself, so isViewFromObject compares identity
     * and destroyItem only detaches the view.
     */
    public class GalleryPagerAdaper extends PagerAdapter
    {
        private LinkedList<View> recycledViews = new LinkedList<View>();
        private List<String>     imagePaths;

        public GalleryPagerAdaper(List<String> mImagePaths)
        {
            imagePaths = mImagePaths;
            recycledViews.clear();
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        public int getItemPosition(int position, Object object)
        {
            return position >= 0 && position < getCount() ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
        }

        /**
         * Full-screen pages decode at up to screen resolution into a PinchImageView, and thumbnail
         * pages decode for originRect into a plain ImageView. Each view's id is set to its
         * position so that getPinchImageAt can find it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            ImageView mImageView = null;
            Bitmap mBitmap = null;
            if (galleryType == TYPE_FULL_SCREEN)
            {
                mBitmap = loadLargeBitmap(imagePaths.get(position));
                final PinchImageView mPinchImageView = new PinchImageView(activity);
                // Only the first page built after reset() sees hasOpenAnim as true and receives
                // needAnimationOnShow; clearing the flag keeps neighbours built afterwards from
                // animating.
                mPinchImageView.setisHasOpenAnim(hasOpenAnim);
                if (hasOpenAnim)
                {
                    hasOpenAnim = false;
                    mPinchImageView.setisNeedAnimationOnShow(needAnimationOnShow);
                }
                mPinchImageView.setImageViewRect(originRect);
                mPinchImageView.setImageViewBgNinePath(frameBackground);
                // Starting at the rect's centre, with a scale of rect width over bitmap width,
                // makes the page open at the thumbnail's size: a 300px-wide rect and a 1200px-wide
                // bitmap give 0.25. The scale is left unset if decoding failed.
                mPinchImageView.setStartingPosition(originRect.centerX(), originRect.centerY());
                if (mBitmap != null)
                {
                    mPinchImageView.setInitalScale((float) originRect.width() / mBitmap.getWidth());
                }
                mPinchImageView.setonImageViewStateChangeListener(new onImageViewStateChangeListener()
                {

                    @Override
                    public void onImageViewShow()
                    {
                        
                    }

                    @Override
                    public void onImageViewDismiss()
                    {
                        reset();
                    }

					@Override
					public void onShareShow() {
						// Share show and hide change the caption bar only when this page is the
						// current one, so offscreen neighbours cannot toggle it.
						if(bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE){
							if(position == currentIndex){
								bottomLayout.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onShareHide() {
						if(bottomLayout != null && bottomLayout.getVisibility() != View.GONE){
							if(position == currentIndex){
								bottomLayout.setVisibility(View.GONE);
							}
						}
					}
                });
                mImageView = mPinchImageView;
            } else
            {
                mBitmap = loadScaledBitmap(imagePaths.get(position));
                mImageView = new ImageView(activity);
                mImageView.setOnTouchListener(new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Masking keeps the event type and drops the pointer index bits, so a
                        // second finger going down matches ACTION_POINTER_DOWN.
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        int ptCount = event.getPointerCount();
                        // 双指捏合
                        if (ptCount > 1 && action == MotionEvent.ACTION_POINTER_DOWN)
                        {
                            // Exactly two fingers switch to full screen at the current page.
                            // Returning false leaves the event to other handlers, such as the
                            // click listener.
                            if (ptCount == 2)
                            {
                                reset();
                                show(originRect, TYPE_FULL_SCREEN, currentIndex, galleryId, true);
                            }
                        }
                        return false;
                    }
                });
            }

            mImageView.setId(position);
            mImageView.setImageBitmap(mBitmap);
            setupClickToShow(mImageView, position);
            container.addView(mImageView);
            return mImageView;
        }

    }

    @Override
    public void onClick(View v)
    {
        if (galleryImageInfo != null && galleryImageInfo.getGalleryImages() != null)
        {
            String imagePath = galleryImageInfo.getGalleryImages().get(currentIndex);
        }
    }

	public boolean isShowing() {
		return isShowing;
	}
	
    /**
     * Decodes a full-screen page at the highest resolution that memory allows. It tries sample 1
     * first and steps up by one after each failed or out-of-memory decode, up to the sample that
     * would fit the screen. Returns null if the stream cannot be opened, the bounds pass finds no
     * size, or every attempt fails.
     */
    private Bitmap loadLargeBitmap(String path){
    	Bitmap bmp = null;
    	InputStream is = null;
        try
        {
            is = readCore.createResStream(path);
        } catch (IOException e)
        {
            e.printStackTrace();
            return bmp;
        }
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opt);
        if (opt.outWidth < 1 || opt.outHeight < 1)
        {
            return null;
        }
        DisplayMetrics metrics = APP.getAppContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The screen-fit sample serves only as the upper bound for the retries below.
        int maxSample = calculateInSampleSize(opt, width, height);
        int sample = 1;
        opt.inSampleSize = sample;
        opt.inJustDecodeBounds = false;
        
        // The key is built while the sample is still 1, so each full-screen entry is cached under
        // the path plus '_1', whichever sample finally succeeded.
        String key = buildCachePath(path, opt.inSampleSize);
        
        bmp = VolleyLoader.getInstance().get(key, 0, 0);

        // Example with maxSample 3: the loop decodes at samples 1, 2 and 3 in turn, and after the
        // third try sample is 4, so the loop stops even if no bitmap was made. A cached bitmap
        // skips the loop entirely.
        while (BitmapUtil.isInvalid(bmp))
        {
            if (sample > maxSample)
            {
                break;
            }
            // Post-increment: this try uses the current sample, and the next try uses one more.
            opt.inSampleSize = sample++;
            try
            {
                is.reset();
                bmp = BitmapFactory.decodeStream(is, null, opt);
            } catch (OutOfMemoryError e)
            {
                // Both out-of-memory and stream errors move on to the next, coarser sample.
                continue;
            } catch (Exception e)
            {
                continue;
            }
        }
        FILE.close(is);
        // Only a usable bitmap is added to the cache.
        if(!BitmapUtil.isInvalid(bmp)){
        	VolleyLoader.getInstance().addCache(key, bmp);
        }
        if (bmp == null || bmp.isRecycled())
        {
            bmp = null;
        }
        return bmp;
    }
}
